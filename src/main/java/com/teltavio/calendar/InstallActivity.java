/*
 * Runs a first-launch setup wizard inside one activity: welcome, location, daylight saving,
 * notifications, a fast-time choice, then a help screen. Each step is shown by hiding and
 * revealing layouts and by retinting six step-counter icons. Choices go into the static Current
 * fields and the default shared preferences. The finish button writes defaults and returns
 * RESULT_OK, while back or exit clears all preferences and returns RESULT_CANCELED. Location comes
 * from the fused provider after a runtime permission, from a Places autocomplete screen or from
 * MyLocationActivity, each returning through an ActivityResultLauncher.
 */
package com.teltavio.calendar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.corelib.MyLocationActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.mhuss.AstroLib.AstroDate;

import java.util.Arrays;
import java.util.List;

/**
 * State is kept in public fields that separate listener classes also write; for example
 * FusedLocationSuccessListener sets fusedLocationResolved before calling showLocationStep, and the
 * step methods read these flags to decide what to show.
 */
public class InstallActivity extends AppCompatActivity {

    /**
     * onCreate gives this label a LanguageDialogClickListener, and showLocationStep replaces it
     * with a NoOpClickListener, so the language can only be changed from the welcome screen.
     */
    public AppCompatTextView languageStatus;
    /**
     * Step indicators: each show*Step method tints its own counter with R.color.ekadashi and the
     * previous one with R.color.ekadashi2; onCreate tints step 1.
     */
    public AppCompatImageView step1Counter;
    public AppCompatImageView step2Counter;
    public AppCompatImageView step3Counter;
    public AppCompatImageView step4Counter;
    public AppCompatImageView step5Counter;
    public AppCompatImageView step6Counter;
    /**
     * This class only ever sets it back to null, in onStop and in showLocationStep.
     */
    public DialogFragmentLanguage languageDialog = null;
    /**
     * While false, onPostCreate resets the flags and fused-location values and checks the network.
     */
    public boolean initialValuesSet = false;
    /**
     * Set only in onPostCreate from the active network; showLocationStep reveals the Places search
     * button only when it is true.
     */
    public boolean internetAvailable = false;
    /**
     * Set by locationPermissionLauncher on a grant. Without it, showLocationStep reveals neither
     * fused-location option, whatever the other fused flags say.
     */
    public boolean locationPermissionGranted = false;
    /**
     * Cleared by locationPermissionLauncher as soon as the dialog answers, granted or not.
     */
    public boolean locationRequestInProgress = false;
    /**
     * True after a place was fetched for the fused location; with the permission it enables the
     * 'use current location' button and the place text.
     */
    public boolean fusedLocationResolved = false;
    /**
     * When true, showLocationStep appends the fused coordinates to message2View and reveals a
     * button that passes them to MyLocationActivity.
     */
    public boolean fusedLatLongAvailable = false;
    /**
     * Set by checkPermissionsNotifications or notificationPermissionLauncher, and cleared by
     * processDisableDozeCounter after the last refused battery request. showAlgorithmStep chooses
     * the notification status icon from it.
     */
    public boolean notificationsGranted = false;
    /**
     * True while a chain of battery-optimization requests is in progress; reset whenever
     * processDisableDozeCounter stops asking.
     */
    public boolean processingRequestDisablingDoze = false;
    /**
     * Number of battery-optimization dialogs in the current chain: set to 1 with the first
     * request, raised by processDisableDozeCounter for each repeat, and reset to 0 when the chain
     * ends.
     */
    public int dozeRequestCounter = 0;
    public AppCompatImageView internetStatus;
    public AppCompatImageView locationStatus;
    public AppCompatImageView notificationStatus;
    public LinearProgressIndicator progressIndicator = null;
    /**
     * appName, eulaUrl and privacyPolicyUrl start empty; onCreate appends the strings of the
     * chosen variant, so after onCreate each holds one resource string.
     */
    public String appName = "";
    public String eulaUrl = "";
    public String privacyPolicyUrl = "";
    /**
     * Set in onCreate; used for drawables, colours and preferences in this class.
     */
    public Context appContext = null;
    public Drawable icon;
    /**
     * True only when the running package name exactly matches the calendar variant's; any other
     * package gets the reminder name, links and icon.
     */
    public boolean isCalendarApp = false;
    /**
     * Created in onPostCreate; loadFusedLocation dereferences it, so it must exist before any
     * location permission result arrives.
     */
    public FusedLocationProviderClient fusedLocationClient;
    public AppCompatTextView message1View = null;
    public AppCompatTextView message1TitleView = null;
    public AppCompatTextView message2View = null;
    public AppCompatTextView message2TitleView = null;
    public RelativeLayout installationArea = null;
    public static final int DEFAULT_CODE = 0;

    /**
     * Receives the POST_NOTIFICATIONS answer launched by checkPermissionsNotifications. A grant
     * starts the battery-optimization chain if the app is not yet exempt; a refusal turns
     * notifications off. In every case the wizard ends up in showAlgorithmStep, either at once or
     * after the chain through dozeSettingsLauncher. Launchers are registered as field
     * initialisers, which AndroidX requires to happen before the activity is started.
     */
    public final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    new ActivityResultCallback() {
                        @Override
                        public final void onActivityResult(Object result) {
                            // The RequestPermission contract delivers a Boolean, which this cast
                            // unboxes.
                            final boolean isGranted = (boolean) result;
                            if (isGranted) {
                                notificationsGranted = true;
                                Log.e("InstallActivity", "==============================  PERMISSIONS_REQUEST_NOTIFICATIONS_CODE GRANTED ! ==============================");
                            } else {
                                Log.e("InstallActivity", "==============================  PERMISSIONS_REQUEST_NOTIFICATIONS_CODE NOT GRANTED ==============================");
                                // A refusal both stores the preference as false and cancels the
                                // alarm through disableNotifications, so no stale alarm stays
                                // scheduled.
                                disableNotifications();
                            }
                            // Re-reads the field rather than isGranted, so a grant recorded
                            // earlier also leads into the battery check.
                            if (notificationsGranted) {
                                Log.e("InstallActivity", "==============================  PERMISSIONS_REQUEST_NOTIFICATIONS_CODE DOZE 1");
                                //Checks whether a particular app is exempted from power save mode.
                                if (!getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())) {
                                    Log.e("InstallActivity", "==============================  PERMISSIONS_REQUEST_NOTIFICATIONS_CODE DOZE 2");
                                    // First dialog of the chain; processDisableDozeCounter counts
                                    // the repeats from this value.
                                    dozeRequestCounter = 1;
                                    requestIgnoreBatteryOptimizations();
                                    processingRequestDisablingDoze = true;
                                } else {
                                    showAlgorithmStep();
                                }
                            } else {
                                showAlgorithmStep();
                            }
                        }
                    });

    /**
     * Receives the location permission answer. A grant records it and asks for the last known
     * location through loadFusedLocation. A refusal shows the location step at once, where the
     * false permission flag leaves both fused options hidden and marks location as not available.
     */
    public final ActivityResultLauncher<String> locationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    new ActivityResultCallback() {
                        @Override
                        public final void onActivityResult(Object result) {
                            final Boolean isGranted = (Boolean) result;
                            locationRequestInProgress = false;
                            if (isGranted) {
                                Log.e("InstallActivity", "==============================  PERMISSIONS_REQUEST_LOCATION_CODE GRANTED ! ==============================");
                                locationPermissionGranted = true;
                                loadFusedLocation(InstallActivity.this);
                            } else {
                                Log.e("InstallActivity", "==================================  PERMISSIONS_REQUEST_LOCATION_CODE NOT GRANTED ==============================");
                                showLocationStep();
                            }
                        }
                    });

    /**
     * Receives the location picked or created in MyLocationActivity. Only RESULT_OK with an
     * indexCurrentLocation extra in 0 to MAX_LOCATIONS - 1 is accepted; anything else returns and
     * leaves the wizard on the location step. Because the stored index is then not -1, showDstStep
     * goes straight on to the notification step.
     */
    public final ActivityResultLauncher<Intent> myLocationLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback() {
                        @Override
                        public final void onActivityResult(Object result) {
                            final ActivityResult r = (ActivityResult) result;
                            Log.e("InstallActivity", "run step2_activity_locationLauncher getResultCode()=" + r.getResultCode());
                            if (r.getResultCode() == Activity.RESULT_CANCELED || r.getResultCode() != Activity.RESULT_OK) {
                                return;
                            }
                            Intent data = r.getData();
                            // The -1 default stands for a missing extra, which the range check
                            // below rejects. Example: 0 passes, while -1 or MAX_LOCATIONS itself
                            // returns without a change.
                            int index = data.getIntExtra("indexCurrentLocation",-1);
                            if (index < 0 || index >= MyLocationActivity.MAX_LOCATIONS) return;
                            Current.indexCurrentLocation = index;
                            // Written with commit, which is synchronous, so location_index is
                            // stored before the next step starts.
                            SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                            editor.putInt("location_index", Current.indexCurrentLocation).commit();
                            editor.commit();
                            showDstStep();
                        }
                    });

    /**
     * Receives the full-screen Places autocomplete result. On RESULT_OK it copies the place name
     * and coordinates into Current, sets geoIndex and dstIndex to -1, derives the time zone from
     * the UTC offset and continues with showDstStep. Any other code leaves the wizard on the
     * location step.
     */
    public final ActivityResultLauncher<Intent> placeAutocompleteLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback() {
                        @Override
                        public final void onActivityResult(Object result) {
                            final ActivityResult r = (ActivityResult) result;
                            Log.e("InstallActivity", "run step2_internet_locationLauncher onActivityResult !!!!!!!!!!!!!!!!!!!!!! result.getResultCode()=" + r.getResultCode());
                            if (r.getResultCode() == Activity.RESULT_CANCELED) {                 // handle the user canceled scenarios.
                                Log.e("InstallActivity", "run step2_internet_locationLauncher Activity.RESULT_CANCELED");
                            } else if (r.getResultCode() == Activity.RESULT_OK) {
                                Log.e("InstallActivity", "run step2_internet_locationLauncher Activity.RESULT_OK");
                                Intent data = r.getData();
                                // The Place carries only the fields requested when the intent was
                                // built in showLocationStep: id, name, coordinates and UTC offset.
                                Place place = Autocomplete.getPlaceFromIntent(data);
                                Log.e("AUTOCOMPLETE", "ID = " + place.getId());
                                Log.e("AUTOCOMPLETE", "Name = " + place.getName());
                                LatLng latLng = place.getLatLng();
                                double lat = latLng.latitude;
                                double lng = latLng.longitude;
                                Log.e("AUTOCOMPLETE", "latitude = " + lat + "  longitude = " + lng);
                                // The UTC_OFFSET field requested from Autocomplete gives the time zone offset in minutes
                                final Integer utcOffsetMinutes = place.getUtcOffsetMinutes();      // Integer | null
                                Log.e("AUTOCOMPLETE", "UTC_OFFSET, minutes = " + utcOffsetMinutes);
                                Current.location = place.getName();
                                // Coordinates are kept as strings in Current, as the
                                // LocationRecord built in showDstStep receives them.
                                Current.latitude = String.valueOf(latLng.latitude) ;
                                Current.longitude = String.valueOf(latLng.longitude);
                                // showDstStep later replaces dstIndex with the chosen option
                                // before the record is saved.
                                Current.geoIndex = -1;
                                Current.dstIndex = -1;
                                // Minutes become hours, and hours / 24 gives the offset as a
                                // fraction of a Julian day. Example: 330 minutes gives 5.5, so
                                // Current.timeZone is "5.5" and jdCorrectionTZ is 5.5 / 24 ≈
                                // 0.2292; -300 gives -5.0 and ≈ -0.2083.
                                double timeZoneFromPlacesSDK = utcOffsetMinutes / 60.0;
                                timeZoneFromPlacesSDK = CalendarUtils.roundToThreeDecimals(timeZoneFromPlacesSDK);
                                Current.timeZone = String.valueOf(timeZoneFromPlacesSDK);
                                Current.jdCorrectionTZ = timeZoneFromPlacesSDK * (1d / 24.0d);
                                showDstStep();
                            }
                        }
                    });

    /**
     * Runs after each battery-optimization system dialog; the result code is only logged, and the
     * exemption itself is checked again by processDisableDozeCounter. A return of 1 means another
     * dialog was launched and this callback will run again; 0 ends the chain and shows the
     * algorithm step.
     */
    public final ActivityResultLauncher<Intent> dozeSettingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public final void onActivityResult(ActivityResult result) {
                            Log.e("InstallActivity", "run activity_dozeLauncher getResultCode()=" + result.getResultCode());
                            final int needtocontinue = processDisableDozeCounter();
                            if (needtocontinue == 0) {
                                showAlgorithmStep();
                            }
                        }
                    });

    /**
     * Drives repeated battery-optimization requests. While the app is not exempt from it, it asks
     * again until dozeRequestCounter reaches 3. Counting the first request, that is at most three system
     * dialogs (counter 1, 2, 3). After the third refusal, notifications are switched off and the
     * status icon shows them as unavailable. Returns 1 when a new request was launched, else 0.
     * Whenever it returns 0, the counter and processingRequestDisablingDoze are reset.
     */
    int processDisableDozeCounter() {
        Log.e("InstallActivity", "processDisableDozeCounter. Counter=" + dozeRequestCounter);
        int continueReq = 0;
        // Checked again after every dialog, so a user who accepts ends the chain on the next
        // callback. Example: refused at counter 1, refused at 2, refused at 3, then 3 < 3 fails
        // and notifications are switched off.
        if (!getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())) {
            if (dozeRequestCounter < 3) {
                Log.e("InstallActivity", "= CONTINUE asking for disabling DOZE. Counter=" + dozeRequestCounter);
                requestIgnoreBatteryOptimizations();
                processingRequestDisablingDoze = true;
                dozeRequestCounter++;
                continueReq = 1;
            } else {
                Log.e("InstallActivity", "= EXIT asking for disabling DOZE 2. Counter=" + dozeRequestCounter);
                dozeRequestCounter = 0;
                processingRequestDisablingDoze = false;
                // notificationsGranted is cleared as well, so showAlgorithmStep, which the
                // launcher calls next, shows notifications as not available.
                disableNotifications();
                notificationsGranted = false;
                notificationStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ekadashi)));
                Drawable d = CalendarUtils.loadDrawable(appContext.getResources(), R.drawable.baseline_notifications_off_48, appContext.getTheme());
                notificationStatus.setImageDrawable(d);
                setStatusMessage(notificationStatus, getResources().getString(R.string.notifications_are_not_available));
            }
        } else {
            Log.e("InstallActivity", "= EXIT asking for disabling DOZE 1. Counter=" + dozeRequestCounter);
            dozeRequestCounter = 0;
            processingRequestDisablingDoze = false;
        }
        return continueReq;
    }

    /**
     * Turns notifications off in three places: the Current flag, the notifications_calendar_enable
     * preference written with commit, and the alarm cancelled through
     * CalendarUtils.cancelDailyAlarm. Called after a refused permission and after the last refused
     * battery request.
     */
    public final void disableNotifications() {
        Current.notifications_calendar_enable = false;
        SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("notifications_calendar_enable", Current.notifications_calendar_enable).commit();
        editor.commit();
        CalendarUtils.cancelDailyAlarm(getApplicationContext());
    }

    /**
     * Static helper that takes the activity. It shows nothing while installationArea is still
     * null, that is, before onCreate has looked it up.
     */
    public static void showLocationNotAvailable(InstallActivity activity) {
        RelativeLayout area = activity.installationArea;
        if (area != null) {
            Snackbar snackbar = Snackbar.make(area, activity.getResources().getString(R.string.location_is_not_available), Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(activity.getResources().getColor(R.color.snackbar_action_text));
            snackbar.setTextColor(activity.getResources().getColor(R.color.snackbar_text));
            snackbar.setBackgroundTint(activity.getResources().getColor(R.color.snackbar_background));
            snackbar.show();
        }
    }

    /**
     * Reapplies Current.language after every configuration change, so strings read afterwards
     * follow the wizard's language and not the system one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CalendarUtils.updateLocale(this, Current.language);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("InstallActivity", "==============================  onCreate InstallActivity ==============================");
        CalendarUtils.updateLocale(this, Current.language);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_installation);
        // Current.packageName is also used by requestIgnoreBatteryOptimizations to build its
        // package: URI.
        Current.packageName = getPackageName();
        if (Current.packageName.equals("com.teltavio.calendar")) isCalendarApp = true;
        if (isCalendarApp) {
            appName += getResources().getString(R.string.app_name_calendar);
            eulaUrl += getResources().getString(R.string.app_site_url_eula_calendar);
            privacyPolicyUrl += getResources().getString(R.string.app_site_url_privacy_policy_calendar);
            icon = CalendarUtils.loadDrawable(appContext.getResources(), R.drawable.ic_ekadashi, appContext.getTheme());
        } else {
            appName += getResources().getString(R.string.app_name_reminder);
            eulaUrl += getResources().getString(R.string.app_site_url_eula_ekadashi);
            privacyPolicyUrl += getResources().getString(R.string.app_site_url_privacy_policy_ekadashi);
            // The calendar variant loads its icon from drawables and the reminder variant from
            // mipmaps.
            icon = CalendarUtils.loadDrawable(appContext.getResources(), R.mipmap.ic_ekadashi, appContext.getTheme());
        }
        AppCompatTextView applicationNameTextView = findViewById(R.id.application_name);
        applicationNameTextView.setText(appName);
        installationArea = findViewById(R.id.installationArea);

        languageStatus = (AppCompatTextView) findViewById(R.id.status_language);
        languageStatus.setText(Util.getCurrentLanguageName(getResources()));

        languageStatus.setOnClickListener(new LanguageDialogClickListener(this));

        internetStatus = (AppCompatImageView) findViewById(R.id.status_internet);
        // Placeholder until a step sets the real status. Each setStatusMessage call replaces the
        // icon's click listener, so a tap shows only the latest message.
        setStatusMessage(internetStatus, "undefined");

        locationStatus = (AppCompatImageView) findViewById(R.id.status_location);
        setStatusMessage(locationStatus, "undefined");

        notificationStatus = (AppCompatImageView) findViewById(R.id.status_notification);
        setStatusMessage(notificationStatus, "undefined");

        step1Counter = (AppCompatImageView) findViewById(R.id.step1counter);
        step2Counter = (AppCompatImageView) findViewById(R.id.step2counter);
        step3Counter = (AppCompatImageView) findViewById(R.id.step3counter);
        step4Counter = (AppCompatImageView) findViewById(R.id.step4counter);
        step5Counter = (AppCompatImageView) findViewById(R.id.step5counter);
        step6Counter = (AppCompatImageView) findViewById(R.id.step6counter);
        // Bound here; showLocationStep hides it.
        progressIndicator = (LinearProgressIndicator) findViewById(R.id.linearProgressIndicator);

        Log.e("InstallActivity", ">>> run 1: welcome Screen");
        // Only step 1 is highlighted on the welcome screen; every later step retints its own
        // counter and its predecessor.
        step1Counter.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ekadashi)));
        String title = getResources().getString(R.string.welcomeScreenString) + appName + ".";
        AppCompatTextView title_message = findViewById(R.id.title_message);
        title_message.setText(title);

        // Plain text with newline-separated " - " bullets, one per settings string, followed by a
        // pointer to the settings screen title.
        String text1 =
                getResources().getString(R.string.welcomeScreenString1) +
                        "\n - " +
                        getResources().getString(R.string.pref_title_place_name) +
                        "\n - " +
                        getResources().getString(R.string.pref_title_dst_name) +
                        "\n - " +
                        getResources().getString(R.string.dict_notifications_) +
                        "\n" +
                        " - " +
                        getResources().getString(R.string.pref_top_fasttime) +
                        "\n\n" +
                        getResources().getString(R.string.welcomeScreenString4) +
                        "'" +
                        getResources().getString(R.string.title_activity_settings) +
                        "'.";
        // message1View and message2View are reused by every later step, which replace their text
        // instead of creating new views.
        message1View = (AppCompatTextView) findViewById(R.id.message1);
        message1View.setClickable(true);
        message1View.setText(text1);
        message1TitleView = (AppCompatTextView) findViewById(R.id.message1title);
        message1TitleView.setVisibility(View.GONE); // disable the message1TitleView
        LinearLayout ll = (LinearLayout) findViewById(R.id.step1_message1_layout);
        ll.setVisibility(View.VISIBLE);


        String text2 = getResources().getString(R.string.welcomeScreenString5) +
                "<br>\u00a0\u00a0\u2014\u00a0\u00a0<a href=\"" +
                privacyPolicyUrl +
                "\">" +
                getResources().getString(R.string.privacy_policy) +
                " 1</a>" +
                "<br><br>\u00a0\u00a0\u2014\u00a0\u00a0<a href=\"" +
                eulaUrl +
                "\">" +
                getResources().getString(R.string.privacy_policy) +
                " 2</a>" +
                "<br><br>" +
                getResources().getString(R.string.welcomeScreenString6);
        Spanned spanned = null;
        // FROM_HTML_MODE_COMPACT exists only from API 24 (N); older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(text2, Html.FROM_HTML_MODE_COMPACT);
        } else {
            spanned = Html.fromHtml(text2);
        }
        message2View = (AppCompatTextView) findViewById(R.id.message2);
        message2View.setClickable(true);
        // Without LinkMovementMethod the <a> spans would be styled but would not react to taps.
        message2View.setMovementMethod(LinkMovementMethod.getInstance());
        message2View.setText(spanned);

        message2TitleView = (AppCompatTextView) findViewById(R.id.message2title);
        message2TitleView.setText(getResources().getString(R.string.privacy_policy));
        ll = (LinearLayout) findViewById(R.id.step1_message2_layout);
        ll.setVisibility(View.VISIBLE);

        AppCompatButton nextButton = (AppCompatButton) findViewById(R.id.nextStep);
        // The welcome next button is handed to LocationPermissionClickListener with this activity.
        // showHelpStep later rebinds this same button as the finish action.
        nextButton.setOnClickListener(new LocationPermissionClickListener(this));

        AppCompatButton cancelButton = (AppCompatButton) findViewById(R.id.exitStep);
        // On the welcome screen exit goes to DoneClickListener; showHelpStep later rebinds the
        // same button to cancelInstallation.
        cancelButton.setOnClickListener(new DoneClickListener(this));

        // On every step, back cancels the whole setup and clears all preferences; it never returns
        // to the previous step.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {     // process system back button
            @Override
            public final void handleOnBackPressed() {
                Log.e("InstallActivity", "OnBackPressedCallback : handleOnBackPressed()  !!!!!!!!!!!!!!!!");
                cancelInstallation();
            }
        });

    }     // end onCreate


    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.e("InstallActivity", "==============================  onPostCreate InstallActivity  ==============================");
        if (!initialValuesSet) {
            Log.e("InstallActivity", "Set initial values");
            internetAvailable = false;
            notificationsGranted = false;
            locationPermissionGranted = false;
            locationRequestInProgress = false;
            processingRequestDisablingDoze = false;

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            fusedLatLongAvailable = false;
            fusedLocationResolved = false;
            // Same name and time-zone values that FusedLocationFailureListener writes after a
            // failed lookup.
            Current.nameFusedLocation = "";
            Current.timeZoneFusedLocation = 13d;
            Current.latitudeFused = 100.0;
            Current.longitudeFused = 200.0;

            // The icon is tinted as active first; only the offline branch swaps in the cloud-off
            // drawable.
            internetStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ekadashi)));
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkCapabilities actNw = null;
            // getActiveNetwork needs API 23 (M). On older devices, or without a
            // ConnectivityManager, actNw stays null and the device counts as offline; with no
            // active network, getNetworkCapabilities returns null with the same result.
            if (cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                actNw = cm.getNetworkCapabilities(cm.getActiveNetwork());
            }
            // Only NET_CAPABILITY_INTERNET is tested, not NET_CAPABILITY_VALIDATED, so a network
            // that declares internet access counts even before it has been validated.
            boolean isConnected = actNw != null &&
                    actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            if (isConnected) {
                internetAvailable = true;
                setStatusMessage(internetStatus, getResources().getString(R.string.internet_is_available));
            } else {
                Drawable d = CalendarUtils.loadDrawable(appContext.getResources(), R.drawable.baseline_cloud_off_48, appContext.getTheme());
                internetStatus.setImageDrawable(d);
                setStatusMessage(internetStatus, getResources().getString(R.string.internet_is_not_available));
                // The snackbar is skipped when the layout gave no installationArea.
                if (installationArea != null) {
                    Snackbar snackbar = Snackbar.make(installationArea, getResources().getString(R.string.internet_is_not_available), Snackbar.LENGTH_LONG);
                    snackbar.setActionTextColor(getResources().getColor(R.color.snackbar_action_text));
                    snackbar.setTextColor(getResources().getColor(R.color.snackbar_text));
                    snackbar.setBackgroundTint(getResources().getColor(R.color.snackbar_background));
                    snackbar.show();
                }
            }
        }

    }

    @Override
    public final void onStart() {
        super.onStart();
        Log.e("InstallActivity", "==============================  onStart  InstallActivity ==============================");

    }

    @Override
    public final void onResume() {
        Log.e("InstallActivity", "==============================  onResume  InstallActivity ==============================");
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.e("InstallActivity", "==============================  onPause  InstallActivity ==============================");

    }

    @Override
    public final void onRestart() {
        super.onRestart();
        Log.e("InstallActivity", "==============================  onRestart  InstallActivity ==============================");


    }

    @Override
    public final void onStop() {
        super.onStop();
        Log.e("InstallActivity", "==============================  onStop  InstallActivity ==============================");
        // Only the reference is dropped; the dialog itself is not dismissed here.
        if (languageDialog != null) {
            languageDialog = null;
        }
    }

    @Override
    public final void onDestroy() {
        Log.e("InstallActivity", "==============================  onDestroy  InstallActivity ==============================");
        super.onDestroy();
    }

    /**
     * Clears every default shared preference, not only the ones the wizard wrote, then finishes
     * with RESULT_CANCELED and an empty intent. The static Current values are left as they are.
     * Used by back, by the help screen's exit button, and by the finish action when no valid
     * location index exists.
     */
    public final void cancelInstallation() {
        Log.e("InstallActivity", "go_step_cancel");
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Step 6, the last screen: hides the algorithm layout, shows the help icons and the action
     * buttons again, and rebinds next and exit. The next button becomes the finish action, which
     * succeeds only when Current.indexCurrentLocation is a valid index into the saved locations.
     */
    public final void showHelpStep() {
        Log.e("InstallActivity", ">>> run 6: help Screen");
        step6Counter.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ekadashi)));
        step5Counter.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ekadashi2)));
        // stepActions was hidden by showLocationStep; the finish and exit buttons are only
        // reachable again once it is visible.
        LinearLayout sa = (LinearLayout) findViewById(R.id.stepActions);
        sa.setVisibility(View.VISIBLE);
        LinearLayout sl = (LinearLayout) findViewById(R.id.step5_layout);
        sl.setVisibility(View.GONE);
        RelativeLayout hl = (RelativeLayout) findViewById(R.id.help_icons_layout);
        hl.setVisibility(View.VISIBLE);
        AppCompatTextView title_message = findViewById(R.id.title_message);
        title_message.setText(getResources().getString(R.string.statusbar_subtitle_congrats));
        message1View.setText("");
        message2View.setText("");
        LinearLayout ll = (LinearLayout) findViewById(R.id.step1_message1_layout);
        ll.setVisibility(View.GONE);
        message1TitleView.setVisibility(View.GONE); // disable the message1TitleView
        message2TitleView.setVisibility(View.GONE); // disable the message2TitleView
        // Same nextStep button as on the welcome screen; its LocationPermissionClickListener is
        // replaced here by the finish action.
        AppCompatButton doneButton = (AppCompatButton) findViewById(R.id.nextStep);
        doneButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Log.e("InstallActivity", "================================= finishInstallation()");
                // Writes defaults with commit, which is synchronous, so every value is stored
                // before setResult. Values chosen in earlier steps, such as
                // notifications_calendar_enable and prime_location_index, are persisted from
                // Current at this point.
                SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(InstallActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                // set default values
                editor.putBoolean("holidays_show_first", true).commit();
                editor.putBoolean("holidays_show_second", true).commit();
                editor.putBoolean("holidays_show_third", true).commit();
                editor.putBoolean("holidays_show_fourth", true).commit();
                editor.putString("notifications_calendar_days_before", String.valueOf(1)).commit();
                editor.putBoolean("notifications_calendar_enable", Current.notifications_calendar_enable).commit();
                editor.putString("notifications_calendar_days_before", String.valueOf(1)).commit();      // 1 day before
                editor.putString("notifications_calendar_alarm_fire_time", "01:10").commit();
                editor.putBoolean("notification_message_show_full", false).commit();
                editor.putInt("prime_location_index", Current.prime_location_index).commit();
                editor.putBoolean("use_prime_location_for_my_events", Current.use_prime_location_for_my_events).commit();
                // Current is updated together with its preference, so the in-memory and stored
                // values agree when the app continues.
                Current.fill_monthview = true;
                editor.putBoolean("fill_monthview", Current.fill_monthview).commit();
                editor.putBoolean("calendar_layout_horizontal", Current.horizontalCalendarLayout).commit();
                editor.putInt("calendar_layout_first_day_of_week", Current.firstDayOfWeek).commit();
                Current.calendar_compatibility_ramanavami = true;
                Current.calendar_compatibility_two_main_holidays = true;
                editor.putBoolean("calendar_compatibility_ramanavami", Current.calendar_compatibility_ramanavami).commit();
                editor.putBoolean("calendar_compatibility_two_main_holidays", Current.calendar_compatibility_two_main_holidays).commit();
                // dt_format and ui_theme store the index as a string (index 2 becomes "2"), unlike
                // the int-typed prime_location_index.
                editor.putString("dt_format", Integer.toString(Current.dtfmt_index)).commit();
                editor.putString("ui_theme", Integer.toString(Current.theme_index)).commit();
                // Fixed defaults for font size, ayanamsha and the celestial horizon flag, set in
                // Current and then written below.
                Current.TextDescriptionFontSize = 19;
                Current.CalculationsAlgorithmAyanamsha = 24.1f;
                Current.CalculationsAlgorithmCelestial = false;
                editor.putInt("text_description_font_size", Current.TextDescriptionFontSize).commit();
                editor.putFloat("calculations_algorithm_ayanamsha", Current.CalculationsAlgorithmAyanamsha).commit();
                editor.putBoolean("calculations_algorithm_horizon_celestial", Current.CalculationsAlgorithmCelestial).commit();

                editor.commit();
                // The channel is created whether or not notifications were enabled; its name comes
                // from title_holiday_type0.
                CalendarUtils.createNotificationChannel(getApplicationContext(), getResources().getString(R.string.title_holiday_type0));

                // Without a valid saved-location index, the preferences just written are cleared
                // and the setup is cancelled, so the caller receives RESULT_CANCELED. Example: -1
                // (no location saved) cancels; 0 passes.
                if (Current.indexCurrentLocation < 0  ||  Current.indexCurrentLocation >= MyLocationActivity.MAX_LOCATIONS) {
                    preferences.edit().clear().commit();
                    cancelInstallation();
                    return;
                }
                // Reaching here means a saved location exists; the caller receives RESULT_OK with
                // an empty intent.
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
        });

        AppCompatButton cancelButton = (AppCompatButton) findViewById(R.id.exitStep);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                cancelInstallation();
            }
        });

    }

    /**
     * Asks Places autocomplete for predictions, using Current.nameFusedLocation as the query text.
     * Results are limited to cities and biased to a box of 0.5° on each side of the fused
     * coordinates. The response goes to PlacesFetchCompleteListener together with this client.
     * Example: fused 10.0, 20.0 gives corners (9.5, 19.5) and (10.5, 20.5).
     */
    public final void fetchFusedLocationDetails() {
        Log.e("InstallActivity", "-------------------- placesClient_getFusedLocationDetails 0");

        // Places must be initialised before createClient; the check prevents a second
        // initialisation in the same process.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");
        }
        Log.e("InstallActivity", "placesClient_getFusedLocationDetails " + getResources().getString(R.string.pref_use_current_location) + " = " + Current.nameFusedLocation);

        // Create a new token for the autocomplete session.
        PlacesClient placesClient = Places.createClient(getApplicationContext());
        // A new session token is created for each query, so each call starts its own autocomplete
        // session.
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
        double latDelta = 0.5;
        double lngDelta = 0.5;
        RectangularBounds bounds = RectangularBounds.newInstance(
                new LatLng(Current.latitudeFused - latDelta, Current.longitudeFused - lngDelta),
                new LatLng(Current.latitudeFused + latDelta, Current.longitudeFused + lngDelta));

        // Use the builder to create a FindAutocompletePredictionsRequest.
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(bounds)
                .setTypeFilter(TypeFilter.CITIES)
                .setSessionToken(token)
                .setQuery(Current.nameFusedLocation)
                .build();
        placesClient.findAutocompletePredictions(request)
                .addOnCompleteListener(new PlacesFetchCompleteListener(this, placesClient));

        Log.e("InstallActivity", "-------------------- placesClient_getFusedLocationDetails() 10");
    }

    /**
     * Step 2, entered from several callbacks: permission refusal, fused success and fused failure.
     * Each run recomputes visibility, status text and listeners from the current flags. The fused
     * place, fused coordinates and internet search options are revealed only when their flags
     * allow; the database and manual buttons are always wired.
     */
    public final void showLocationStep() {
        Log.e("InstallActivity", ">>> run 2: Location Type Screen");
        step2Counter.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ekadashi)));
        step1Counter.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ekadashi2)));
        progressIndicator.setVisibility(View.GONE);
        LinearLayout ll0 = (LinearLayout) findViewById(R.id.step1_message1_layout);
        ll0.setVisibility(View.GONE);
        LinearLayout ll1 = (LinearLayout) findViewById(R.id.step1_message2_layout);
        ll1.setVisibility(View.GONE);
        LinearLayout ll2 = (LinearLayout) findViewById(R.id.step2_layout);
        ll2.setVisibility(View.VISIBLE);
        LinearLayout ll0a = (LinearLayout) findViewById(R.id.stepActions);
        // Hides next and exit, so this step advances only through the location buttons;
        // showHelpStep reveals them again.
        ll0a.setVisibility(View.GONE);

        locationStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ekadashi)));
        // Status order: resolved place name first, then raw coordinates, otherwise the
        // location-off icon. Permission alone is not enough for the available status.
        if (locationPermissionGranted && fusedLocationResolved) {
            setStatusMessage(locationStatus, getResources().getString(R.string.location_is_available) + " : " + Current.nameFusedLocation);
        } else if (locationPermissionGranted && fusedLatLongAvailable) {
            setStatusMessage(locationStatus, getResources().getString(R.string.location_is_available) + " : " + Current.latitudeFused + " - " + Current.longitudeFused);
        } else {
            Drawable d = CalendarUtils.loadDrawable(appContext.getResources(), R.drawable.baseline_location_off_48, appContext.getTheme());
            locationStatus.setImageDrawable(d);
            setStatusMessage(locationStatus, getResources().getString(R.string.location_is_not_available));
        }

        AppCompatTextView title_message = findViewById(R.id.title_message);
        title_message.setText(getResources().getString(R.string.action_settings) + " : " + getResources().getString(R.string.pref_top_location));

        languageStatus.setTextColor(getResources().getColor(R.color.ekadashi));

        // From here on the language label ignores taps: the dialog reference is dropped and
        // NoOpClickListener replaces LanguageDialogClickListener.
        if (languageDialog != null) {
            languageDialog = null;
        }
        languageStatus.setOnClickListener(new NoOpClickListener());

        // message2View held the privacy links. It is cleared here and refilled below only when
        // fused data exists; otherwise its layout stays hidden.
        message2View.setText("");
        LinearLayout ll = (LinearLayout) findViewById(R.id.step1_message1_layout);
        ll.setVisibility(View.VISIBLE);
        String text = getResources().getString(R.string.installationScreen21) +
                "\n - " +
                getResources().getString(R.string.pref_title_latitude_name) +
                "\n - " +
                getResources().getString(R.string.pref_title_longitude_name) +
                "\n - " +
                getResources().getString(R.string.pref_title_tz_name) +
                "\n - " +
                getResources().getString(R.string.pref_title_dst_name) +
                "\n" +
                getResources().getString(R.string.installationScreen22) +
                "\n\n" +
                getResources().getString(R.string.installation_2);
        message1View.setText(text);
        message1TitleView.setVisibility(View.GONE); // disable the message1TitleView

        // Both fused options need the permission. The coordinates text is appended to
        // message2View, so with both flags set the place text comes first and the coordinates
        // follow.
        if (locationPermissionGranted) {
            if (fusedLocationResolved) {
                String text1 =
                        getResources().getString(R.string.pref_title_place_name) +
                                ":\n\t\t\t" +
                                Current.nameFusedLocation + ".\n\t\t\t" +
                                getResources().getString(R.string.pref_title_tz_name) +
                                ": UTC " +
                                ((Current.timeZoneFusedLocation >= 0) ? "+" : "") +
                                Current.timeZoneFusedLocation + " " +
                                getResources().getString(R.string.hours);

                message2View.setText(text1);
                message2TitleView.setVisibility(View.GONE); // disable the message2TitleView
                ll = (LinearLayout) findViewById(R.id.step1_message2_layout);
                ll.setVisibility(View.VISIBLE);
                message2View.setTextColor(ContextCompat.getColor(appContext, R.color.ekadashi));

                AppCompatButton useCurrent = (AppCompatButton) findViewById(R.id.step2_fused_location);
                useCurrent.setVisibility(View.VISIBLE);
                String bt = getResources().getString(R.string.pref_use_current_location);
                useCurrent.setText(bt);
                useCurrent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Copies the fused place into Current as the chosen location, with
                        // geoIndex and dstIndex -1. The hour offset becomes a Julian-day fraction
                        // (hours / 24), as in placeAutocompleteLauncher, before the DST step.
                        Current.location = Current.nameFusedLocation;
                        Current.latitude = String.valueOf(Current.latitudeFused);
                        Current.longitude = String.valueOf(Current.longitudeFused);
                        Current.geoIndex = -1;
                        Current.dstIndex = -1;
                        Current.timeZone = String.valueOf(Current.timeZoneFusedLocation);
                        Current.jdCorrectionTZ = Current.timeZoneFusedLocation * (1d / 24.0d);
                        showDstStep();
                    }
                });
            }

            if (fusedLatLongAvailable) {
                String text2 =
                        "\n\n" +
                        getResources().getString(R.string.pref_title_latitude_name) +
                        ":\t\t\t" +
                        Current.latitudeFused +
                        "\n" +
                                getResources().getString(R.string.pref_title_longitude_name) +
                                ":\t\t\t" +
                                Current.longitudeFused ;
                message2View.setText(message2View.getText() + text2);
                message2TitleView.setVisibility(View.GONE); // disable the message2TitleView
                ll = (LinearLayout) findViewById(R.id.step1_message2_layout);
                ll.setVisibility(View.VISIBLE);
                message2View.setTextColor(ContextCompat.getColor(appContext, R.color.ekadashi));

                AppCompatButton useCurrent = (AppCompatButton) findViewById(R.id.step2_fused_latlong);
                useCurrent.setVisibility(View.VISIBLE);
                String bt = getResources().getString(R.string.pref_title_latitude_name) +
                        " + " +
                        getResources().getString(R.string.pref_title_longitude_name) ;
                useCurrent.setText(bt);
                useCurrent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Passes the fused coordinates to MyLocationActivity with
                        // actionAddLocationFrom 4; the result comes back through
                        // myLocationLauncher.
                        Bundle arguments = new Bundle();
                        arguments.putInt("actionAddLocationFrom", 4);
                        arguments.putDouble("latitude", Current.latitudeFused);
                        arguments.putDouble("longitude", Current.longitudeFused);
                        Intent myIntent = new Intent(InstallActivity.this, MyLocationActivity.class);
                        myIntent.putExtras(arguments);
                        myLocationLauncher.launch(myIntent);
                    }
                });
            }
        }
        // Revealed only when onPostCreate found a connection; the button stays in its layout state
        // otherwise.
        if (internetAvailable) {
            AppCompatButton useInternetButton = (AppCompatButton) findViewById(R.id.step2_internet_location);
            useInternetButton.setVisibility(View.VISIBLE);
            useInternetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // UTC_OFFSET is requested because placeAutocompleteLauncher derives the time
                    // zone from it; the Places SDK fills only the fields listed here.
                    List<Place.Field> fields = Arrays.asList(
                            Place.Field.ID,
                            Place.Field.NAME,
                            Place.Field.LAT_LNG
                            , Place.Field.UTC_OFFSET    // utcOffsetMinutes
                    );
                    if (!Places.isInitialized()) {
                        Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");
                    }
                    Autocomplete.IntentBuilder builder = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields);
                    builder.setHint(getResources().getString(R.string.enter_city_name));
                    // "(cities)" is the Places type collection that limits suggestions to cities.
                    builder.setTypesFilter(Arrays.asList("(cities)"));

                    Intent intent = builder.build(InstallActivity.this);
                    placeAutocompleteLauncher.launch(intent);
                }
            });
        }
        AppCompatButton databaseButton = (AppCompatButton) findViewById(R.id.step2_database_location);
        databaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The database (2) and manual (3) buttons differ only in the actionAddLocationFrom
                // value given to MyLocationActivity; both return through myLocationLauncher.
                Bundle arguments = new Bundle();
                arguments.putInt("actionAddLocationFrom", 2);
                Intent myIntent = new Intent(InstallActivity.this, MyLocationActivity.class);
                myIntent.putExtras(arguments);
                myLocationLauncher.launch(myIntent);
            }
        });

        AppCompatButton manualButton = (AppCompatButton) findViewById(R.id.step2_manual_location);
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Bundle arguments = new Bundle();
                arguments.putInt("actionAddLocationFrom", 3);
                Intent myIntent = new Intent(InstallActivity.this, MyLocationActivity.class);
                myIntent.putExtras(arguments);
                myLocationLauncher.launch(myIntent);
            }
        });
    }

    /**
     * Step 3. When Current.indexCurrentLocation is anything but -1, for example 0 after
     * myLocationLauncher, it passes straight on to notifications. Otherwise it builds one button
     * per entry of pref_dst_opts_arr. A choice adjusts the time zone if summer time is in effect
     * today, saves the location record as index 0 and moves on to the notification step.
     */
    public final void showDstStep() {
        Log.e("InstallActivity", ">>> run 3: DST Screen");
        step3Counter.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ekadashi)));
        step2Counter.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ekadashi2)));
        LinearLayout ll0 = (LinearLayout) findViewById(R.id.step1_message1_layout);
        ll0.setVisibility(View.GONE);
        LinearLayout ll1 = (LinearLayout) findViewById(R.id.step1_message2_layout);
        ll1.setVisibility(View.GONE);
        LinearLayout ll2 = (LinearLayout) findViewById(R.id.step2_layout);
        ll2.setVisibility(View.GONE);
        LinearLayout ll3 = (LinearLayout) findViewById(R.id.step3_layout);
        ll3.setVisibility(View.VISIBLE);

        AppCompatTextView title_message = findViewById(R.id.title_message);
        title_message.setText(getResources().getString(R.string.action_settings) + " : " + getResources().getString(R.string.pref_title_dst_name));

        // Layouts and title are switched before this check, so on a skip step 3 is only briefly
        // highlighted; showNotificationStep then retints its counter.
        if (Current.indexCurrentLocation != (-1)) {
            // SKIP
            Log.e("InstallActivity", ">>> run 3: DST Screen - SKIP ");
            showNotificationStep();
            return;
        }

        message2View.setText("");
        LinearLayout ll = (LinearLayout) findViewById(R.id.step1_message1_layout);
        ll.setVisibility(View.VISIBLE);
        String text = getResources().getString(R.string.installation_1) +
                " : " +
                getResources().getString(R.string.pref_title_dst_name) +
                "\n" +
                getResources().getString(R.string.installationScreen31) +
        "\n\n" +
        getResources().getString(R.string.installation_3);
        message1View.setText(text);
        message1TitleView.setVisibility(View.GONE); // disable the message1TitleView
        // The option buttons are created in code and appended to step3_layout, with ids 1 to n in
        // array order.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        String[] titles = getResources().getStringArray(R.array.pref_dst_opts_arr);
        int len = titles.length;
        for (int which = 0; which < len; which++) {
            final int optionIndex = which;
            AppCompatButton optionButton = new AppCompatButton(this, null);
            optionButton.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            optionButton.setText(titles[which]);
            optionButton.setTextColor(getResources().getColor(R.color.myurl));
            optionButton.setBackgroundColor(Color.TRANSPARENT);
            optionButton.setId(which + 1);
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Options 0 to 3 map to a dstIndex of the same value; any further array entry
                    // falls back to 0, which skips the time-zone adjustment below.
                    if (optionIndex == 0) {
                        Current.dstIndex = 0;
                    } else if (optionIndex == 1) {
                        Current.dstIndex = 1;
                    } else if (optionIndex == 2) {
                        Current.dstIndex = 2;
                    } else if (optionIndex == 3) {
                        Current.dstIndex = 3;
                    } else {
                        Current.dstIndex = 0;
                    }
                    Log.e("InstallActivity", "......................... DSTindex which=" + optionIndex);
                    // With a DST rule chosen, the rule's summer-time window around today's Julian
                    // day is computed, and one hour (1/24 day) is subtracted from jdCorrectionTZ
                    // when today lies inside it. Current.timeZone is then recomputed from the new
                    // value.
                    if (Current.dstIndex > 0) {  // change real time zone

                        AstroDate astroDate = CalendarUtils.getCurrentAstroDate();
                        double todayJd = AstroDate.jd(astroDate);
                        double startSummerTimeJd = 0d;
                        double endSummerTimeJd = 0d;
                        double startSummerTimeJdNextYear = 0d;
                        int yearFrom = astroDate.year;
                        // Rule 1 uses the dates from findJdMarLastSunday to findJdOctLastSunday of
                        // this year, rule 2 from findJdMarSecondSunday to findJdNovSunday, and
                        // rule 3 from findJdOctSunday of last year to findJdAprSunday of this
                        // year.
                        if (Current.dstIndex == 1) {
                            startSummerTimeJd = CalendarUtils.findJdMarLastSunday(yearFrom);
                            endSummerTimeJd = CalendarUtils.findJdOctLastSunday(yearFrom);
                            startSummerTimeJdNextYear = CalendarUtils.findJdMarLastSunday(yearFrom + 1);  // next year
                        } else if (Current.dstIndex == 2) {
                            startSummerTimeJd = CalendarUtils.findJdMarSecondSunday(yearFrom);
                            endSummerTimeJd = CalendarUtils.findJdNovSunday(yearFrom);
                            startSummerTimeJdNextYear = CalendarUtils.findJdMarSecondSunday(yearFrom + 1);  // next year
                        } else if (Current.dstIndex == 3) {
                            startSummerTimeJd = CalendarUtils.findJdOctSunday(yearFrom - 1);
                            endSummerTimeJd = CalendarUtils.findJdAprSunday(yearFrom);
                            startSummerTimeJdNextYear = CalendarUtils.findJdOctSunday(yearFrom);
                        }
                        double OneHourCorrectionTZ = 0d;
                        // Today counts as summer time inside [start, end] or on or after the next
                        // start. Example for rule 3: on or after findJdOctSunday of this year also
                        // counts. Example: jdCorrectionTZ 5.5 / 24 inside the window becomes 4.5 /
                        // 24, so Current.timeZone becomes "4.5".
                        if ((startSummerTimeJd <= todayJd && todayJd <= endSummerTimeJd)
                                ||
                                startSummerTimeJdNextYear <= todayJd
                        ) {
                            OneHourCorrectionTZ = 1d;
                        }
                        Current.jdCorrectionTZ = Current.jdCorrectionTZ - OneHourCorrectionTZ * (1d / 24.0d);  // correct the zone to get the current TZ
                        double timeZone = Current.jdCorrectionTZ / (1d / 24.0d);
                        timeZone = CalendarUtils.roundToThreeDecimals(timeZone);
                        Current.timeZone = String.valueOf(timeZone);

                        Log.e("InstallActivity", "process_step3_dst timeZone = " + Current.timeZone);
                    }
                    // The record is built from whatever location, coordinates and zone the
                    // location step left in Current.
                    MyLocationActivity.addAndSaveToGson(InstallActivity.this, new LocationUtils.LocationRecord(Current.location, Current.latitude, Current.longitude, Current.timeZone, Current.dstIndex, Current.geoIndex));
                    Current.indexCurrentLocation = 0;    // once the first custom location has been saved, set index in the current database to that record
                    // The framework PreferenceManager is used here and the androidx one elsewhere;
                    // both open the same default preferences file, so location_index is read back
                    // consistently.
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(InstallActivity.this);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("location_index", Current.indexCurrentLocation);
                    editor.commit();
                    Log.e("InstallActivity", "process_step3_dst finish");
                    showNotificationStep();
                }
            });
            linearLayout.addView(optionButton);
        }
        ll3.addView(linearLayout);

    }

    /**
     * Step 4. 'On' goes through checkPermissionsNotifications, while 'Off' only clears the Current
     * flag, which the finish action later writes, and moves on to step 5.
     */
    public final void showNotificationStep() {
        Log.e("InstallActivity", ">>> run 4: notification Screen");
        step4Counter.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ekadashi)));
        step3Counter.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ekadashi2)));
        LinearLayout ll3 = (LinearLayout) findViewById(R.id.step3_layout);
        ll3.setVisibility(View.GONE);
        LinearLayout ll4 = (LinearLayout) findViewById(R.id.step4_layout);
        ll4.setVisibility(View.VISIBLE);
        AppCompatTextView title_message = findViewById(R.id.title_message);
        title_message.setText(getResources().getString(R.string.action_settings) + " : " + getResources().getString(R.string.dict_notifications_));

        message2View.setText("");
        LinearLayout ll = (LinearLayout) findViewById(R.id.step1_message1_layout);
        ll.setVisibility(View.VISIBLE);
        String text = getResources().getString(R.string.installation_1) +
                " : " +
                getResources().getString(R.string.dict_notifications_) +
                "\n" +
                getResources().getString(R.string.installationScreen41) +
                "\n\n" +
                getResources().getString(R.string.installation_3);
        message1View.setText(text);
        message1TitleView.setVisibility(View.GONE); // disable the message1TitleView

        AppCompatButton onButton = (AppCompatButton) findViewById(R.id.step4_notifications_on);
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Set to true before the permission check; a refusal in
                // notificationPermissionLauncher turns it back off through disableNotifications.
                Current.notifications_calendar_enable = true;
                int permCheck = checkPermissionsNotifications();
                // With 0 a permission dialog is open and notificationPermissionLauncher continues
                // the flow, so nothing more happens here. With 1, a battery request may start and
                // the algorithm step is shown at once.
                if (permCheck == 1) {
                    Log.e("InstallActivity", "==============================  PERMISSIONS_REQUEST_NOTIFICATIONS_CODE DOZE 1 second");
                    //Checks whether a particular app is exempted from power save mode.
                    if (!getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())) {
                        Log.e("InstallActivity", "==============================  PERMISSIONS_REQUEST_NOTIFICATIONS_CODE DOZE 2 second");
                        dozeRequestCounter = 1;
                        requestIgnoreBatteryOptimizations();
                        processingRequestDisablingDoze = true;
                    } else {
                        Log.e("InstallActivity", "==============================  DOZE ALREADY DISABLED!");
                    }
                    showAlgorithmStep();
                }
            }
        });
        AppCompatButton offButton = (AppCompatButton) findViewById(R.id.step4_notifications_off);
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Current.notifications_calendar_enable = false;
                showAlgorithmStep();
            }
        });

    }

    /**
     * Step 5: refreshes the notification status from notificationsGranted and offers two choices,
     * each setting prime_location_index and clearing use_prime_location_for_my_events before the
     * help step. It can be reached more than once, for example directly and again from
     * dozeSettingsLauncher, and each run only resets views, texts and listeners.
     */
    public final void showAlgorithmStep() {
        Log.e("InstallActivity", ">>> run 5: algorithm Screen");
        step5Counter.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ekadashi)));
        step4Counter.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ekadashi2)));
        LinearLayout ll4 = (LinearLayout) findViewById(R.id.step4_layout);
        ll4.setVisibility(View.GONE);
        LinearLayout ll5 = (LinearLayout) findViewById(R.id.step5_layout);
        ll5.setVisibility(View.VISIBLE);
        AppCompatTextView title_message = findViewById(R.id.title_message);
        title_message.setText(getResources().getString(R.string.action_settings) + " : " + getResources().getString(R.string.pref_top_fasttime));

        message2View.setText("");
        LinearLayout ll = (LinearLayout) findViewById(R.id.step1_message1_layout);
        ll.setVisibility(View.VISIBLE);
        String text = getResources().getString(R.string.installation_1) +
                " : " +
                getResources().getString(R.string.pref_top_fasttime) +
                "\n" +
                getResources().getString(R.string.installationScreen51) +
                "\n\n" +
                getResources().getString(R.string.installation_3);
        message1View.setText(text);
        message1TitleView.setVisibility(View.GONE); // disable the message1TitleView

        // The tint is applied first; the off drawable is swapped in only when notifications are
        // not granted.
        notificationStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ekadashi)));
        if (notificationsGranted) {
            setStatusMessage(notificationStatus, getResources().getString(R.string.notifications_are_available));
        } else {
            Drawable d = CalendarUtils.loadDrawable(appContext.getResources(), R.drawable.baseline_notifications_off_48, appContext.getTheme());
            notificationStatus.setImageDrawable(d);
            setStatusMessage(notificationStatus, getResources().getString(R.string.notifications_are_not_available));
        }

        final AppCompatButton currentButton =  (AppCompatButton) findViewById(R.id.step5_current_location);
        currentButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Index 0 or 1 is written as prime_location_index by the finish action in
                // showHelpStep.
                Current.prime_location_index = 0;
                Current.use_prime_location_for_my_events = false;
                showHelpStep();
                Log.e("InstallActivity", "-1-");
            }
        });

        final AppCompatButton mayapurButton  = (AppCompatButton) findViewById(R.id.step5_mayapur);
        mayapurButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Current.prime_location_index = 1;
                Current.use_prime_location_for_my_events = false;
                showHelpStep();
                Log.e("InstallActivity", "-2-");
            }
        });

    }

    /**
     * Requests the last known location through the fused location client;
     * FusedLocationCompleteListener receives it on the main thread. The listener is dropped when
     * the activity stops.
     */
    @SuppressLint("MissingPermission")
    public static void loadFusedLocation(InstallActivity installActivity) {
        // In this class it is called only from locationPermissionLauncher after a grant, and
        // fusedLocationClient must already exist from onPostCreate.
        installActivity.fusedLocationClient.getLastLocation()
                .addOnCompleteListener(installActivity, new FusedLocationCompleteListener(installActivity));
    }

    /**
     * Binds msg to a tap on the status icon as a short snackbar. Nothing is shown until the icon
     * is tapped, and each call replaces the previous listener, so only the latest message appears.
     */
    public final void setStatusMessage
            (AppCompatImageView statusIcon,
             String msg
                    ) {
        statusIcon.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_SHORT);
                snackbar.setActionTextColor(getResources().getColor(R.color.snackbar_action_text));
                snackbar.setTextColor(getResources().getColor(R.color.snackbar_text));
                snackbar.setBackgroundTint(getResources().getColor(R.color.snackbar_background));
                snackbar.show();
            }
        });
    }

    /**
     * Returns 1 when notifications may be posted now, or 0 after launching a permission dialog,
     * whose answer goes to notificationPermissionLauncher. Below Android 13 (TIRAMISU) there is no
     * runtime permission, so the result there is always 1 and notificationsGranted is set.
     */
    int checkPermissionsNotifications() {
        Log.e("InstallActivity", "==============================  checkPermissionsNotifications");
        int retStatus = 0;
        if (!notificationsGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(
                    InstallActivity.this,
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {                //from TIRAMISU on, notifications need a runtime permission
                // launch returns at once and retStatus stays 0; the caller must not go on to the
                // next step itself.
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                // notifications permission already granted
                notificationsGranted = true;
                retStatus = 1;
            }
        } else {
            // notifications permission already granted
            retStatus = 1;
        }
        return retStatus;
    }

    /**
     * Launches the system dialog only while the app is not exempt from battery optimization; its
     * result goes to dozeSettingsLauncher. Without that dialog no result comes, so the algorithm
     * step is shown at once.
     */
    public final void requestIgnoreBatteryOptimizations() {
        // Checked again here, so a call made after the exemption was granted launches nothing.
        if (!getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The intent's data must name this app's package; Current.packageName is set in
            // onCreate.
            intent.setData(Uri.parse("package:" + Current.packageName));
            try {
                Log.e("InstallActivity", "Calling ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                dozeSettingsLauncher.launch(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("InstallActivity", "Failed to call ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS " + e);
                showAlgorithmStep();
            }
        }
    }

}
