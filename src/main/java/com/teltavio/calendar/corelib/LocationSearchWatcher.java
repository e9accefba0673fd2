/*
 * Watches the city search box and, once its text exactly equals a known city name, fills the city,
 * latitude, longitude and time zone fields from resource arrays laid out in the same order as
 * cityNames. It then hides the keyboard and opens the spinner. The query is kept in the static
 * MyLocationActivity.searchQuery, and nothing happens while that query is empty or equals
 * MyLocationActivity.searchDisplay.
 */
package com.teltavio.calendar.corelib;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatEditText;

import com.teltavio.calendar.R;

import java.util.Arrays;
import java.util.List;

public final class LocationSearchWatcher implements TextWatcher {
	public final MyLocationActivity activity;
	public final AutoCompleteTextView cityView;
	public final String[] cityNames;
	public final Context context;
	public final AppCompatEditText cityField, latitudeField, longitudeField, timeZoneField;
	public final Spinner spinner;

	public LocationSearchWatcher(final MyLocationActivity activity, final AutoCompleteTextView cityView, final String[] cityNames, final Context context,
	                      final AppCompatEditText cityField, final AppCompatEditText latitudeField, final AppCompatEditText longitudeField, final AppCompatEditText timeZoneField,
	                      final Spinner spinner)
	{
		this.activity = activity;
		this.cityView = cityView;
		this.cityNames = cityNames;
		this.context = context;
		this.cityField = cityField;
		this.latitudeField = latitudeField;
		this.longitudeField = longitudeField;
		this.timeZoneField = timeZoneField;
		this.spinner = spinner;
	}


	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// Text that is exactly one space or one newline is wiped, so the box cannot hold only that
		// character.
		if (s.toString().equals(" ") || s.toString().equals("\n")) {
			cityView.setText("");
		}
	}

	@Override
	public final void afterTextChanged(Editable s) {
		String text = s.toString();
		if (text != null) {
			MyLocationActivity.searchQuery = text;
		}
		
		// Partial input does nothing until it matches a name in full, and text equal to
		// searchDisplay is skipped.
		if (MyLocationActivity.searchQuery == null || MyLocationActivity.searchQuery.isEmpty() ||
				MyLocationActivity.searchDisplay.equals(MyLocationActivity.searchQuery)) {
			return;
		}
		
		String[] timeZoneArray;
		String[] latitudesArray;
		String[] longitudesArray;
		
		// A linear scan stops at the first exact, case-sensitive match; the indexOf below returns
		// that same first index.
		for (int i = 0; i < cityNames.length; i++) {
			if (cityNames[i].equals(MyLocationActivity.searchQuery)) {
				String city = cityNames[i];
				
				List<String> list = Arrays.asList(cityNames);
				if (list.contains(city)) {
					int index = list.indexOf(city);
					
					Resources res = context.getResources();
					
					// These three arrays are read at the city's index, so each must be at least as
					// long as cityNames, with entries in the same order.
					latitudesArray = res.getStringArray(R.array.latitudes_array);
					longitudesArray = res.getStringArray(R.array.longitudes_array);
					timeZoneArray = res.getStringArray(R.array.tz_array);
					

					cityField.setText(city);
					latitudeField.setText(latitudesArray[index]);
					longitudeField.setText(longitudesArray[index]);
					timeZoneField.setText(timeZoneArray[index]);
				}
					
				// Focus leaves the search box before the keyboard is hidden; the spinner then
				// takes focus and opens, so a choice comes next.
				cityView.clearFocus();
				activity.hideKeyboard(cityView);
				spinner.requestFocus();
				spinner.performClick();
				
				break;
			}
		}
	}
}
