/*
 * Drives the first-run wizard and the saved-location picker under Robolectric through taps, typed
 * text, back presses and permission replies rather than by setting wizard state directly. Each
 * test resets the shared statics, starts MainActivity so it launches InstallActivity, and then
 * walks the steps. follow starts whatever activity the current one launched for a result, and
 * giveBack hands that result back in lifecycle order, so follow must come before the child is used
 * and giveBack only after it has finished. Checks read the stored preferences through
 * LocationUtils and which step layout is visible, and shoot writes PNG snapshots under the build
 * directory.
 */
package com.teltavio.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.LocationUtils;
import com.teltavio.calendar.corelib.MyLocationActivity;
import com.teltavio.calendar.corelib.MyLocations2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * First-run setup (InstallActivity, started by MainActivity without a saved location) and the
 * saved locations, run with a new user's taps, typed text and permission answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InstallTest {

    ActivityController<MainActivity> mainController;
    ActivityController<InstallActivity> installController;
    /**
     * startWizard reassigns all three for each wizard run; install must be read again from
     * installController after the activity is recreated, as a language change does.
     */
    InstallActivity install;

    /** A new process: the static state that other tests in this JVM may have left. */
    @Before
    public void newProcess() {
        // These statics outlive every activity in the shared JVM, so a place, selected date or
        // finished-setup flag left by an earlier test would otherwise change how MainActivity
        // starts here.
        Current.isFirstAppRun = false;
        Current.indexCurrentLocation = -1;
        Current.language = "en";
        Current.adLocalSelectedGRAY = null;
        Current.chandravarsha = null;
        MainActivity.monthViewEnabled = true;
        MainActivity.installFinished = MainActivity.settingsLaunched = MainActivity.exportLaunched = false;
        MainActivity.myEventsActivityRunning = MainActivity.newEventActivityRunning = false;
        // A receiver still registered would receive this test's local broadcasts on behalf of an
        // old activity, so it is unregistered and the field is cleared before any activity starts.
        if (MainActivity.broadcastResultReceiver != null) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(MainActivity.broadcastResultReceiver);
            MainActivity.broadcastResultReceiver = null;
        }
    }

    /** MainActivity's first start, which opens the wizard. */
    void startWizard() {
        // setup() runs create, start, resume and visible; with nothing stored, MainActivity has by
        // then started the wizard for a result, which follow picks up.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        installController = follow(mainController, InstallActivity.class);
        install = installController.get();
    }

    /** Starts the activity that the caller started for a result; the caller goes to the background. */
    static <T extends Activity> ActivityController<T> follow(ActivityController<?> caller, Class<T> type) {
        // Fails with a null dereference when the caller started nothing for a result, and consumes
        // that launch, so each follow needs a new launch from the caller.
        Intent intent = shadowOf(caller.get()).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The caller is paused and stopped before the child is built, the order the framework uses
        // when a new activity covers another, so the caller's onStop work runs as on a device.
        caller.pause().stop();
        // Built from the caller's own intent, so the child sees the action and extras exactly as
        // the caller set them.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Runs work the child posted during its start before the test looks at its views.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Hands the finished activity's result back to its caller as Android does (restart, result, resume). */
    static void giveBack(ActivityController<?> caller, Activity done) {
        // Only a finishing activity has a result to deliver; this catches a child that is still
        // open.
        assertTrue(done.isFinishing());
        // restart runs onRestart and onStart, and the result is delivered after that but before
        // resume, where the framework calls onActivityResult.
        caller.restart();
        // The request intent lets receiveResult find the request code of the matching pending
        // launch, so the caller's result handling sees the code it used.
        shadowOf(caller.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        // A caller that finished itself while handling the result, as MainActivity does when setup
        // is cancelled, must not be resumed.
        if (!caller.get().isFinishing()) caller.resume();
        ShadowLooper.idleMainLooper();
    }

    /** The user's answer in the system permission dialog. */
    void answerPermission(String permission, boolean granted) {
        // Only the first requested name is checked and one result is sent back, so this fits a
        // request for a single permission.
        ShadowActivity.PermissionsRequest request = shadowOf(install).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        // Granting in the shadow application first makes later permission checks by the wizard
        // agree with the reply it is about to receive.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The reply goes through Activity's dispatchActivityResult with the framework's
        // permission-request prefix, so it reaches the wizard by the same route as a real
        // permission dialog's answer.
        ReflectionHelpers.callInstanceMethod(Activity.class, install, "dispatchActivityResult", from(String.class, "@android:requestPermissions:"),
                from(int.class, request.requestCode), from(int.class, Activity.RESULT_OK), from(Intent.class, answer), from(String.class, "answer"));
        ShadowLooper.idleMainLooper();
    }

    /** Welcome -> Next -> the location permission answered; the location step is then open. */
    void toLocationStep(boolean granted) {
        // Next on the welcome step asks for coarse location, so the reply must follow at once; the
        // location step is shown only after it.
        click(install, R.id.nextStep);
        answerPermission(Manifest.permission.ACCESS_COARSE_LOCATION, granted);
    }

    /** Opens MyLocationActivity from the location step, types the form (null: left as shown) and goes back. */
    MyLocationActivity typeLocation(int button, String name, String latitude, String longitude, String timeZone, int dst) {
        // The button decides how the form opens: the current-coordinates button prefills the fix,
        // the manual one leaves the fields for typing.
        click(install, button);
        MyLocationActivity form = follow(installController, MyLocationActivity.class).get();
        if (name != null) form.cityField.setText(name);
        if (latitude != null) form.latitudeField.setText(latitude);
        if (longitude != null) form.longitudeField.setText(longitude);
        if (timeZone != null) form.timeZoneField.setText(timeZone);
        // The DST spinner position is always set, unlike the text fields, which null leaves
        // untouched.
        form.dstSpinner.setSelection(dst);
        // Back, not a save button, ends the form: the form checks its fields and sets its result
        // then, RESULT_CANCELED with a toast for a bad value.
        form.getOnBackPressedDispatcher().onBackPressed();
        giveBack(installController, form);
        // The finished form is returned so callers can read its result code.
        return form;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Checks only the view's own visibility, not whether a parent hides it.
     */
    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static MyLocations2 saved() {
        // Null when no place has been stored, which the tests of refused input check for.
        return LocationUtils.readMyLocations(prefs());
    }

    static String snackbar(Activity activity) {
        // Idles first because showing a Snackbar is posted; null means no snackbar view is in the
        // window.
        ShadowLooper.idleMainLooper();
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static void shoot(Activity activity, String name) throws Exception {
        shoot(activity.getWindow(), name);
    }

    static void shoot(Window window, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = window.getDecorView();
        // At least one pixel each way, since createBitmap refuses a zero size and a window not yet
        // laid out measures 0 by 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Files go under the buildDir system property, or under target relative to the working
        // directory when it is unset.
        File dir = new File(System.getProperty("buildDir", "target"), "screens-install");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void welcomeStepLanguageThenLocationPermissionDenied() throws Exception {
        startWizard();
        shoot(install, "welcome");
        // No network capabilities are set in this test, so the internet status chip reports that
        // the internet is not available.
        click(install, R.id.status_internet);
        assertEquals(install.getString(R.string.internet_is_not_available), snackbar(install));
        // The message has exactly two clickable spans; a click on the second starts an activity
        // whose data is the licence URL string.
        ClickableSpan[] links = ((Spanned) ((TextView) install.findViewById(R.id.message2)).getText()).getSpans(0, 1000, ClickableSpan.class);
        assertEquals(2, links.length);
        links[1].onClick(install.findViewById(R.id.message2));
        assertEquals(install.getString(R.string.app_site_url_eula_calendar), shadowOf(install).getNextStartedActivity().getDataString());

        // Another language is stored and the wizard starts again in it.
        click(install, R.id.status_language);
        // Picking German stores ui_lang and recreates the wizard in that language.
        install.languageDialog.getDialog().findViewById(R.id.radio_de).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("de", prefs().getString("ui_lang", ""));
        // The controller tracks the recreated activity, so its get() now differs from the stale
        // reference held in install.
        assertTrue(installController.get() != install);
        install = installController.get();

        toLocationStep(false);
        shoot(install, "location-denied");
        assertTrue(shown(install, R.id.step2_layout));
        // Without the permission both current-location buttons stay hidden, leaving the city list
        // and manual entry.
        assertFalse(shown(install, R.id.step2_fused_location));
        assertFalse(shown(install, R.id.step2_fused_latlong));
        assertTrue(shown(install, R.id.step2_database_location));
        assertTrue(shown(install, R.id.step2_manual_location));
    }

    @Test
    public void locationGrantedThenCurrentCoordinatesAndNotificationsOn() throws Exception {
        startWizard();
        toLocationStep(true);
        // Play services is asked for the last location and doesn't answer under Robolectric:
        // the wizard waits with the progress bar.
        assertTrue(install.locationPermissionGranted);
        assertTrue(shown(install, R.id.linearProgressIndicator));
        // The answer Play services gives, handed to the listener the wizard registered.
        Location here = new Location("fused");
        here.setLatitude(50.45);
        here.setLongitude(30.52);
        new FusedLocationCompleteListener(install).onComplete(Tasks.forResult(here));
        ShadowLooper.idleMainLooper();
        shoot(install, "location-granted");
        assertTrue(shown(install, R.id.step2_fused_latlong));

        // Latitude and longitude are left as the form shows them and only the name, zone 2 and
        // spinner position 1 are typed, so 50.45 and 30.52 in the saved record prove the form was
        // filled from the fix.
        typeLocation(R.id.step2_fused_latlong, "Kyiv", null, null, "2", 1);
        MyLocations2 locations = saved();
        assertEquals("Kyiv", locations.location[0]);
        assertEquals("50.45", locations.latitude[0]);
        assertEquals("30.52", locations.longitude[0]);
        assertEquals("2", locations.timeZone[0]);
        assertEquals(1, locations.dst[0]);
        // The first stored place is at index 0 and becomes the current place.
        assertEquals(0, prefs().getInt("location_index", -1));

        // Notification step: permission granted and the battery exemption allowed.
        assertTrue(shown(install, R.id.step4_layout));
        click(install, R.id.step4_notifications_on);
        answerPermission(Manifest.permission.POST_NOTIFICATIONS, true);
        // After the notification permission the wizard asks the system to exempt it from battery
        // optimisation.
        Intent battery = shadowOf(install).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The exemption is set before the result arrives, so the wizard's own check of
        // PowerManager sees it allowed and moves to the last step.
        shadowOf(install.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(install.getPackageName(), true);
        shadowOf(install).receiveResult(battery, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(install, R.id.step5_layout));
        // On the last step the notification status chip reports the granted state in a snackbar.
        click(install, R.id.status_notification);
        assertEquals(install.getString(R.string.notifications_are_available), snackbar(install));
    }

    @Test
    public void currentPlaceWithoutANameOpensTheLocationStepBelowApi33() {
        // An active network with internet capability makes the wizard's connectivity check succeed
        // in this test.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        startWizard();
        toLocationStep(true);
        // An Android 12 device whose geocoder finds no address for the coordinates.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static shared by every later test in the JVM, so it is changed only around
        // the listener call and restored in finally; S_V2 is API 32, one below 33.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            Location here = new Location("fused");
            here.setLatitude(50.45);
            here.setLongitude(30.52);
            new FusedLocationCompleteListener(install).onComplete(Tasks.forResult(here));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ShadowLooper.idleMainLooper();
        // With no address for the fix the wizard stays on the location step and offers the
        // coordinates as the place.
        assertTrue(shown(install, R.id.step2_layout));
        assertTrue(shown(install, R.id.step2_fused_latlong));
    }

    @Test
    public void currentPlaceWithoutPlacesPredictionsOpensTheLocationStep() {
        startWizard();
        toLocationStep(true);
        // Places answers the lookup of the current place's name with no prediction.
        Current.nameFusedLocation = "Kyiv";
        new PlacesFetchCompleteListener(install, Places.createClient(install))
                .onComplete(Tasks.forResult(new FindAutocompletePredictionsResponse(Collections.emptyList())));
        ShadowLooper.idleMainLooper();
        assertTrue(shown(install, R.id.step2_layout));
        assertEquals("", Current.nameFusedLocation);
    }

    @Test
    public void cityListThenFinishBuildsCalendarForThePlace() throws Exception {
        startWizard();
        toLocationStep(false);
        click(install, R.id.step2_database_location);
        MyLocationActivity form = follow(installController, MyLocationActivity.class).get();
        // Typing a name from the city list fills the coordinates at once, before back is pressed.
        form.cityView.setText("Mayapur IN");
        assertEquals("23.4234", form.latitudeField.getText().toString());
        shoot(form, "city-list");
        form.getOnBackPressedDispatcher().onBackPressed();
        giveBack(installController, form);
        // The time zone comes from the city list entry, 5.5 for Mayapur, not from anything typed.
        assertEquals("Mayapur IN", saved().location[0]);
        assertEquals("5.5", saved().timeZone[0]);

        // The DST step is skipped for a place from MyLocationActivity.
        assertTrue(shown(install, R.id.step4_layout));
        click(install, R.id.step4_notifications_off);
        shoot(install, "fast-time");
        click(install, R.id.step5_mayapur);
        shoot(install, "help");
        // Next on the help step finishes the wizard after writing the last preferences.
        click(install, R.id.nextStep);
        // The Mayapur option tapped on the help step is stored as prime_location_index 1,
        // notifications stay off as chosen, and holidays_show_first is turned on.
        assertEquals(1, prefs().getInt("prime_location_index", -1));
        assertFalse(prefs().getBoolean("notifications_calendar_enable", true));
        assertTrue(prefs().getBoolean("holidays_show_first", false));

        // MainActivity receives the wizard's result and builds the calendar for the saved place
        // with today selected.
        giveBack(mainController, install);
        shoot(mainController.get(), "main-after-setup");
        assertEquals("Mayapur IN", Current.location);
        assertEquals(LocalDate.now(), MainActivity.getSelectedDate());
        assertNotNull(Current.chandravarsha);
    }

    @Test
    public void typedCoordinatesRefuseBadValuesAndSaveGoodOnes() {
        startWizard();
        toLocationStep(false);
        // Each row is name, latitude, longitude and zone: an empty latitude, longitude 181 beyond
        // 180, and zone 13 are each refused; field holds the label that the toast for the same row
        // begins with.
        String[][] bad = {{"Home", "", "10", "1"}, {"Home", "10", "181", "1"}, {"Home", "10", "10", "13"}};
        int[] field = {R.string.pref_title_latitude_name, R.string.pref_title_longitude_name, R.string.pref_title_tz_name};
        for (int i = 0; i < bad.length; i++) {
            MyLocationActivity form = typeLocation(R.id.step2_manual_location, bad[i][0], bad[i][1], bad[i][2], bad[i][3], 1);
            // A refused form leaves nothing saved and the wizard still on the location step, so
            // the loop can open the form again.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(install.getString(field[i])));
            assertNull(saved());
            assertTrue(shown(install, R.id.step2_layout));
        }
        // Valid values are saved with spinner position 1 as dst and move the wizard on to the
        // notification step.
        typeLocation(R.id.step2_manual_location, "Home", "48.85", "2.35", "1", 1);
        assertEquals("Home", saved().location[0]);
        assertEquals(1, saved().dst[0]);
        assertTrue(shown(install, R.id.step4_layout));
    }

    @Test
    public void internetCitySearchUnavailableKeepsLocationStep() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        startWizard();
        toLocationStep(false);
        click(install, R.id.step2_internet_location);
        // The autocomplete screen has already finished here, so its result reaches the wizard with
        // no place chosen.
        Activity search = follow(installController, com.google.android.libraries.places.widget.AutocompleteActivity.class).get();
        giveBack(installController, search);
        assertTrue(shown(install, R.id.step2_layout));
        assertNull(saved());
    }

    @Test
    public void dstStepSavesStandardTimeThenNotificationsRefused() throws Exception {
        startWizard();
        toLocationStep(false);
        // The DST step follows the current place or an internet pick, which Play services and
        // Places give; neither answers here, so the place they set is given directly.
        double offsetNow = ZoneId.of("Europe/Berlin").getRules().getOffset(Instant.now()).getTotalSeconds() / 3600.0;
        Current.location = "Berlin";
        Current.latitude = "52.52";
        Current.longitude = "13.405";
        Current.timeZone = String.valueOf(offsetNow);
        Current.jdCorrectionTZ = offsetNow / 24.0;
        Current.geoIndex = -1;
        Current.dstIndex = -1;
        // showDstStep is called directly with the fields it reads set as a current-place pick sets
        // them.
        install.showDstStep();
        shoot(install, "dst");
        click(install, 2);   // the second option: Europe
        assertEquals("Berlin", saved().location[0]);
        assertEquals(1, saved().dst[0]);
        // Choosing the European rule stores standard time, so the saved zone is 1.0 even when the
        // offset set above was 2.0 in summer.
        assertEquals(1.0, Double.parseDouble(saved().timeZone[0]), 1e-9);
        assertEquals(0, prefs().getInt("location_index", -1));

        // Notifications on, then the battery exemption refused three times: notifications go off.
        click(install, R.id.step4_notifications_on);
        answerPermission(Manifest.permission.POST_NOTIFICATIONS, true);
        // Each cancelled result makes the wizard ask again; after the third it stops asking, shows
        // the last step and turns notifications off.
        for (int i = 0; i < 3; i++) {
            assertFalse(shown(install, R.id.step5_layout));
            // A new request must exist each round, or getNextStartedActivityForResult returns null
            // and the test fails.
            shadowOf(install).receiveResult(shadowOf(install).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shown(install, R.id.step5_layout));
        assertFalse(prefs().getBoolean("notifications_calendar_enable", true));
    }

    @Test
    public void exitOrBackCancelsSetup() {
        startWizard();
        // Starting the wizard has already written preferences; Exit clears every one, and
        // MainActivity then finishes on the cancelled result.
        assertFalse(prefs().getAll().isEmpty());
        click(install, R.id.exitStep);
        assertTrue(prefs().getAll().isEmpty());
        giveBack(mainController, install);
        assertTrue(mainController.get().isFinishing());

        startWizard();
        toLocationStep(false);
        // Back on the location step cancels setup the same way, with RESULT_CANCELED.
        install.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(install).getResultCode());
        assertTrue(install.isFinishing());
    }

    @Test
    public void locationPickerSwitchesPlaceAndRebuildsCalendar() throws Exception {
        // Two places are stored directly and location_index 0 makes the first one current, so
        // MainActivity opens the main screen without the wizard.
        MyLocationActivity.addAndSaveToGson(RuntimeEnvironment.getApplication(), new LocationUtils.LocationRecord("Mayapur IN", "23.4234", "88.3883", "5.5", 0, 0));
        MyLocationActivity.addAndSaveToGson(RuntimeEnvironment.getApplication(), new LocationUtils.LocationRecord("Home", "48.85", "2.35", "1", 1, -1));
        prefs().edit().putInt("location_index", 0).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Mayapur IN", Current.location);

        // The floating button opens the place picker as a single-choice list with the current
        // place checked.
        click(main, R.id.fab);
        AlertDialog dialog = main.locationDialog;
        ListView list = dialog.getListView();
        assertEquals(2, list.getCount());
        assertEquals(0, list.getCheckedItemPosition());
        shoot(dialog.getWindow(), "picker");
        // Picking row 1 closes the dialog, stores index 1 both in the preference and in the saved
        // list, and rebuilds the calendar for Home.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(1, prefs().getInt("location_index", -1));
        assertEquals(1, saved().indexCurrentLocation);
        assertEquals("Home", Current.location);
        // Home's zone of 1 hour gives a Julian-day correction of 1/24 day, about 0.0417.
        assertEquals(1.0 / 24, Current.jdCorrectionTZ, 1e-9);
        shoot(main, "main-after-pick");
    }
}
