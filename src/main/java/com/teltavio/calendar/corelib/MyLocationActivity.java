/*
 * onCreate shows one of two screens, chosen by actionAddLocationFrom, and routes the back press to
 * saveAndFinish. saveAndFinish validates the typed fields, picks a geo index, appends the
 * location, marks it current and sets the result. The static methods read and rewrite the whole
 * stored list on every call, through LocationUtils.readMyLocations and Gson. applyLocation and
 * applyLocationByName copy one location into Current's location fields. Static fields such as
 * currentIndex and the search texts are shared by every instance and reset in onCreate.
 */
package com.teltavio.calendar.corelib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.teltavio.calendar.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Saved locations: the list screen, the screens that add one location, and the static store of
 * the list (JSON under "locations_list_gson") that the rest of the app reads.
 * The int extra actionAddLocationFrom picks the screen: absent or 0 the list of saved locations,
 * 2 a city from locations_array, 3 coordinates typed by hand,
 * 4 the current coordinates (extras latitude and longitude). Back saves and returns RESULT_OK with
 * the int extra indexCurrentLocation (0..63); a location that can't be saved returns
 * RESULT_CANCELED.
 */
public class MyLocationActivity extends AppCompatActivity {

    /**
     * The cap is checked by addAndSaveToGson and again by the result range test in saveAndFinish.
     */
    public static final int MAX_LOCATIONS = 64;

    /**
     * Row of the current location in the list screen.
     */
    public static int currentIndex = -1;
    public static String searchQuery = "";
    /**
     * Text of the city search box that is not looked up again; must not be null.
     */
    public static String searchDisplay = "";
    /**
     * Place found on the internet; DstDialogListener stores its DST option.
     */
    public static LocationUtils.LocationRecord internetLocation = null;
    /**
     * Static, so each new instance overwrites the toolbar of the one before.
     */
    public static Toolbar toolbar = null;

    public int actionAddLocationFrom = 0;
    public LocationListAdapter adapter = null;
    public AutoCompleteTextView cityView = null;
    public AppCompatEditText cityField, latitudeField, longitudeField, timeZoneField;
    public Spinner dstSpinner = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so the layout is inflated after the language change.
        CalendarUtils.updateLocale(this, Current.language);
        setContentView(R.layout.activity_my_location);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.pref_top_location));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new BackPressClickListener(this));

        // Cleared on every onCreate, so a new screen never starts with a search left over from an
        // earlier one.
        searchQuery = "";
        searchDisplay = "";
        // getExtras returns null when the intent has no extras, and getInt on it would then throw;
        // the field keeps 0, the list screen.
        if (getIntent().getExtras() != null) {
            actionAddLocationFrom = getIntent().getExtras().getInt("actionAddLocationFrom", 0);
        }
        Log.e("MyLocationActivity", "onCreate actionAddLocationFrom=" + actionAddLocationFrom);

        ListView listView = findViewById(R.id.my_locations_list);
        View addView = findViewById(R.id.location_add_layout);
        cityView = findViewById(R.id.location_search);
        cityField = findViewById(R.id.location_name);
        latitudeField = findViewById(R.id.location_latitude);
        longitudeField = findViewById(R.id.location_longitude);
        timeZoneField = findViewById(R.id.location_timezone);
        dstSpinner = findViewById(R.id.location_dst);
        // The position chosen in this spinner becomes the stored dst value in saveAndFinish.
        dstSpinner.setAdapter(new LocationUtils.StyledSpinnerAdapter(this,
                Arrays.asList(getResources().getStringArray(R.array.pref_dst_opts_arr))));

        // The callback is enabled, so every back press goes through saveAndFinish instead of the
        // default back handling; saveAndFinish calls finish itself.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public final void handleOnBackPressed() {
                saveAndFinish();
            }
        });

        if (actionAddLocationFrom == 0) {
            addView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            ArrayList<LocationUtils.LocationRecord> locations = new ArrayList<>();
            MyLocations2 myLocations = LocationUtils.readMyLocations(PreferenceManager.getDefaultSharedPreferences(this));
            // Reset before reading, so with no stored list a back press reaches saveAndFinish with
            // -1 and returns RESULT_CANCELED.
            currentIndex = -1;
            if (myLocations != null) {
                currentIndex = myLocations.indexCurrentLocation;
                // The same index across the parallel arrays is one location, so each i yields one
                // record.
                for (int i = 0; i < myLocations.size; i++) {
                    locations.add(new LocationUtils.LocationRecord(myLocations.location[i], myLocations.latitude[i],
                            myLocations.longitude[i], myLocations.timeZone[i], myLocations.dst[i], myLocations.geo_idx[i]));
                }
            }
            adapter = new LocationListAdapter(this, locations);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new LocationItemClickListener(this));
            // Returns early so that none of the add-screen setup below runs on the list screen.
            return;
        }
        listView.setVisibility(View.GONE);
        addView.setVisibility(View.VISIBLE);
        if (actionAddLocationFrom == 2) {
            // An exact city name fills the fields and opens the DST spinner.
            String[] locationsArray = getResources().getStringArray(R.array.locations_array);
            cityView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, locationsArray));
            // Suggestions appear from the first typed character.
            cityView.setThreshold(1);
            cityView.addTextChangedListener(new LocationSearchWatcher(this, cityView, locationsArray, this,
                    cityField, latitudeField, longitudeField, timeZoneField, dstSpinner));
            cityView.requestFocus();
            // The keyboard is requested 200 ms after the focus request, not right away.
            cityView.postDelayed(new ShowKeyboardAutoCompleteRunnable(this, cityView), 200);
            return;
        }
        // Modes 3 and 4, and any other nonzero value, use the plain text fields without the city
        // search.
        cityView.setVisibility(View.GONE);
        if (actionAddLocationFrom == 4) {
            // Missing extras give 0.0, so the fields then read "0.0".
            latitudeField.setText(String.valueOf(getIntent().getDoubleExtra("latitude", 0d)));
            longitudeField.setText(String.valueOf(getIntent().getDoubleExtra("longitude", 0d)));
        }
        cityField.requestFocus();
        cityField.postDelayed(new ShowKeyboardEditTextRunnable(this, cityField), 200);
    }

    /**
     * Back: the list screen returns the current row; the add screens save the location when its
     * name, latitude, longitude and time zone are valid, make it current and return its index.
     * Anything that can't be saved is refused with a toast and RESULT_CANCELED.
     */
    public final void saveAndFinish() {
        // On the list screen nothing is saved, and the result is simply the current row.
        int index = currentIndex;
        if (actionAddLocationFrom != 0) {
            String name = String.valueOf(cityField.getText()).trim();
            String latitude = String.valueOf(latitudeField.getText()).trim();
            String longitude = String.valueOf(longitudeField.getText()).trim();
            String timeZone = String.valueOf(timeZoneField.getText()).trim();
            // Holds the string resource of the first field that fails, in the order name,
            // latitude, longitude, time zone; 0 means all passed, so only one error is shown at a
            // time.
            int wrongField = 0;
            if (name.isEmpty()) wrongField = R.string.pref_title_place_name;
            else if (!CalendarUtils.isValidLatitude(latitude)) wrongField = R.string.pref_title_latitude_name;
            else if (!CalendarUtils.isValidLongitude(longitude)) wrongField = R.string.pref_title_longitude_name;
            else if (!CalendarUtils.isValidTimezone(timeZone)) wrongField = R.string.pref_title_tz_name;
            if (wrongField != 0) {
                Toast.makeText(this, getResources().getString(wrongField) + ": " + getResources().getString(R.string.dict_error_), Toast.LENGTH_LONG).show();
                index = -1;
            } else {
                // getSelectedItemPosition returns -1 when nothing is selected; max turns that into
                // the first DST option.
                int dstIndex = Math.max(dstSpinner.getSelectedItemPosition(), 0);
                // geoIndexOf runs before the new entry is stored, so nextFreeGeoIndex sees the
                // list without it.
                index = addAndSaveToGson(this, new LocationUtils.LocationRecord(name, latitude, longitude, timeZone, dstIndex,
                        geoIndexOf(this, name, latitude, longitude, timeZone)));
            }
        }
        // Catches both the -1 from a failed check and the -1 from a full list, so either case
        // returns RESULT_CANCELED.
        if (index < 0 || index >= MAX_LOCATIONS) {
            setResult(RESULT_CANCELED, new Intent());
        } else {
            // On the list screen this rewrites the same current index that was read in onCreate.
            saveCurrentLocation(this, index);
            Intent data = new Intent();
            data.putExtra("indexCurrentLocation", index);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Position in locations_array when the location is that built-in city unchanged (stored
     * events then keep only the position), else the next free negative index of an own location.
     */
    public static int geoIndexOf(Context context, String name, String latitude, String longitude, String timeZone) {
        Resources res = context.getResources();
        // indexOf matches the exact, case-sensitive name.
        int pos = Arrays.asList(res.getStringArray(R.array.locations_array)).indexOf(name);
        // The text must equal the built-in strings exactly, so a latitude typed as "12.970" does
        // not match a stored "12.97", and such a location gets its own negative index.
        if (pos >= 0 && latitude.equals(res.getStringArray(R.array.latitudes_array)[pos])
                && longitude.equals(res.getStringArray(R.array.longitudes_array)[pos])
                && timeZone.equals(res.getStringArray(R.array.tz_array)[pos])) {
            return pos;
        }
        return LocationUtils.nextFreeGeoIndex(context);
    }

    public static void toggleSelection(MyLocationActivity activity, View view, int position) {
        LocationListAdapter adapter = activity.adapter;
        // Flips the flag of the row, and notifyDataSetChanged redraws the list to show it.
        adapter.selectedPositions.put(position, !adapter.selectedPositions.get(position));
        adapter.notifyDataSetChanged();
    }

    public final void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the given view, so the view must be attached to a window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Appends the location to the stored list and returns its index, or -1 when the list already
     * holds MAX_LOCATIONS. The first location saved becomes the current one.
     */
    public static int addAndSaveToGson(Context context, LocationUtils.LocationRecord location) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        MyLocations2 saved = LocationUtils.readMyLocations(prefs);
        // A missing list counts as empty, and the new location goes to index 0.
        int size = (saved == null) ? 0 : saved.size;
        if (size >= MAX_LOCATIONS) {
            Log.e("MyLocationActivity", "addAndSaveToGson: the list is full");
            return -1;
        }
        // The arrays have fixed length, so a new holder one entry longer is built and the old
        // entries are copied in. indexCurrentLocation is kept, and is 0 for a first entry.
        MyLocations2 locations = new MyLocations2(Current.GSON_FORMAT_VERSION_LOCATION_CURRENT, size + 1,
                (saved == null) ? 0 : saved.indexCurrentLocation);
        for (int i = 0; i < size; i++) {
            locations.location[i] = saved.location[i];
            locations.latitude[i] = saved.latitude[i];
            locations.longitude[i] = saved.longitude[i];
            locations.timeZone[i] = saved.timeZone[i];
            locations.dst[i] = saved.dst[i];
            locations.geo_idx[i] = saved.geo_idx[i];
        }
        locations.location[size] = location.name;
        locations.latitude[size] = location.latitudeText;
        locations.longitude[size] = location.longitudeText;
        locations.timeZone[size] = location.timeZoneText;
        locations.dst[size] = location.dstIndex;
        locations.geo_idx[size] = location.geoIndex;
        // commit writes synchronously, so the saveCurrentLocation call that follows in
        // saveAndFinish reads the new list.
        prefs.edit().putString("locations_list_gson", new Gson().toJson(locations)).commit();
        // The old size is the new entry's index: a list of 3 gets its new location at index 3.
        return size;
    }

    /**
     * Stores index as the current location of the saved list; nothing happens without a list.
     */
    public static void saveCurrentLocation(Context context, int index) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        MyLocations2 locations = LocationUtils.readMyLocations(prefs);
        // An empty or missing list has no location to mark, so nothing is written.
        if (locations != null && locations.size >= 1) {
            locations.indexCurrentLocation = index;
            prefs.edit().putString("locations_list_gson", new Gson().toJson(locations)).commit();
        }
    }

    /**
     * Makes saved location number index the one the calculations use. Returns the number of saved
     * locations, or 0 when there is no such location.
     */
    public static int applyLocation(Context context, int index) {
        MyLocations2 locations = LocationUtils.readMyLocations(PreferenceManager.getDefaultSharedPreferences(context));
        // Any index outside 0..size-1 is refused before the arrays are touched.
        if (locations == null || index < 0 || index >= locations.size) {
            Log.e("MyLocationActivity", "applyLocation: no location " + index);
            return 0;
        }
        Current.location = locations.location[index];
        Current.latitude = locations.latitude[index];
        Current.longitude = locations.longitude[index];
        Current.timeZone = locations.timeZone[index];
        Current.dstIndex = locations.dst[index];
        Current.geoIndex = locations.geo_idx[index];
        // The stored hours become days, so "5.5" gives 0.2291666… and "-3" gives -0.125. A stored
        // time zone that isn't a number throws NumberFormatException.
        Current.jdCorrectionTZ = Double.parseDouble(Current.timeZone) * (1d / 24.0d);
        return locations.size;
    }

    /**
     * Sets the location from the built-in city list by its name; the caller sets dstIndex.
     */
    public static void applyLocationByName(Context context, String name) {
        Resources res = context.getResources();
        // An unknown name leaves every Current field as it was.
        int pos = Arrays.asList(res.getStringArray(R.array.locations_array)).indexOf(name);
        if (pos < 0) {
            Log.e("MyLocationActivity", "applyLocationByName: unknown location " + name);
            return;
        }
        Current.location = name;
        Current.latitude = res.getStringArray(R.array.latitudes_array)[pos];
        Current.longitude = res.getStringArray(R.array.longitudes_array)[pos];
        Current.timeZone = res.getStringArray(R.array.tz_array)[pos];
        // Only Current is changed; dstIndex is left alone and nothing is written to preferences.
        Current.geoIndex = pos;
        Current.jdCorrectionTZ = Double.parseDouble(Current.timeZone) * (1d / 24.0d);
    }
}
