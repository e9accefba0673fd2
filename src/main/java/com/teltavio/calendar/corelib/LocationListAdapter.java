/*
 * Adapts a list of saved location records to rows that show each name, time zone and DST option,
 * and lets the user mark one row as the current location. getView fills recycled rows through a
 * ViewHolder, then styles them from two pieces of state: the static
 * MyLocationActivity.currentIndex, which picks the row with the bright icon, and
 * selectedPositions, which paints selected rows red. Tapping a row's icon writes the new current
 * index into that static field and into the locations JSON in the default SharedPreferences, then
 * redraws the list so the icons and styles follow the new index.
 */
package com.teltavio.calendar.corelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.teltavio.calendar.R;
import com.google.gson.Gson;

import java.util.ArrayList;

public final class LocationListAdapter extends BaseAdapter {
	public  final        Context context;
	public  final        ArrayList<LocationUtils.LocationRecord> locations;
	public  final        LayoutInflater                          inflater;
	public               String[]                                dstOptions         = new String[0];
	/**
	 * Keyed by row position; a true entry paints the row red, and on the current row it also
	 * changes the text colour.
	 */
	public               SparseBooleanArray                      selectedPositions  = new SparseBooleanArray(); // For selection highlighting
	public  final        Drawable                                currentIcon;
	public  final        Drawable                                dimIcon;

	public LocationListAdapter(Context context, ArrayList<LocationUtils.LocationRecord> locations) {
		this.context = context;
		this.locations = locations;
		this.inflater = LayoutInflater.from(context);

		// Indexed by each record's dstIndex in getView, so every stored dstIndex must be a valid
		// index into this resource array.
		dstOptions = context.getResources().getStringArray(R.array.pref_dst_opts_arr);
		dimIcon      = CalendarUtils.loadDrawable(context.getResources(), R.mipmap.ic_ekadashi_gray,       context.getTheme());
		currentIcon  = CalendarUtils.loadDrawable(context.getResources(), R.mipmap.ic_ekadashi,            context.getTheme());
		
	}
	
	public final void clearSelection() {
		// Clear selection and refresh the list
		selectedPositions = new SparseBooleanArray();
		notifyDataSetChanged();
	}
	
	@Override
	public final int getCount() {
		return locations.size();
	}

	@Override
	public final Object getItem(int position) {
		return locations.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The row position doubles as the id, so ids follow the list order.
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			// A new row is inflated only when no recycled view is offered; its views are looked up
			// once and cached in the tag, and later calls read them back through getTag.
			convertView = inflater.inflate(R.layout.my_location_list_row_layout, null);
			holder = new ViewHolder();
			holder.location = convertView.findViewById(R.id.location);
			holder.timeZone = convertView.findViewById(R.id.timeZone);
			holder.dst      = convertView.findViewById(R.id.dst);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Resources res = context.getResources();
		
		final int dst = locations.get(position).dstIndex;
		
		// Set text values
		holder.location.setText(locations.get(position).name);
		String title = context.getResources().getString(R.string.pref_title_tz_name);
		holder.timeZone.setText(title + " = " + locations.get(position).timeZoneText);
				
		title = context.getResources().getString(R.string.pref_title_dst_name);
		// An out-of-range dstIndex throws here, because dstOptions is a plain array.
		holder.dst.setText(title + " = " + dstOptions[dst]);
		
		// Set font and color based on position and currentIndex
		if(MyLocationActivity.currentIndex == position) {
			((ImageView)(((RelativeLayout)convertView).findViewById(R.id.iconCurrentLocation))).setImageDrawable(currentIcon);
			// On the current row, selection flips the colour: unselected text gets theme0,
			// selected text gets black_overlay on the red background.
			if (selectedPositions.get(position)) {
				styleText(holder.location, res, true,  false);
				styleText(holder.timeZone, res, true,  false);
				styleText(holder.dst,      res, true,  false);
			} else {
				styleText(holder.location, res, true,  true);
				styleText(holder.timeZone, res, true,  true);
				styleText(holder.dst,      res, true,  true);
			}
		} else {
			((ImageView)(((RelativeLayout)convertView).findViewById(R.id.iconCurrentLocation))).setImageDrawable(dimIcon);
			// Rows other than the current one keep a bold name with regular time zone and DST
			// text, all in black_overlay.
			styleText(holder.location, res, true,  false);
			styleText(holder.timeZone, res, false, false);
			styleText(holder.dst,      res, false, false);
		}
		convertView.setBackgroundColor(selectedPositions.get(position)? Color.RED:Color.WHITE);
		
		ImageView iconView = (ImageView)convertView.findViewById(R.id.iconCurrentLocation);
		iconView.setClickable(true);
		// A new listener is set on every getView call, so a recycled row always carries the
		// position it is showing now.
		iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				MyLocationActivity.currentIndex = position;
				if(MyLocationActivity.currentIndex >= 0) {
					Context context = view.getContext();
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
					// The stored list is reread from preferences rather than taken from this
					// adapter's list, so only its indexCurrentLocation changes.
					MyLocations2 locations2 = LocationUtils.readMyLocations(pref);

					// With no stored list or an empty one, the new index stays only in the static
					// field and is not saved.
					if(locations2 != null && locations2.size >= 1) {
						locations2.indexCurrentLocation = MyLocationActivity.currentIndex;

						// save to preferences as a JSON string
						Gson gson = new Gson();
						String jsonString = gson.toJson(locations2);
						Log.e("MyLocationAdapter", "================= 2 jsonString='" + jsonString + "'");
						
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LocationListAdapter.this.context).edit();
						editor.putString("locations_list_gson", jsonString);
						// commit writes synchronously, so the saved index is in place before the
						// list redraws.
						editor.commit();
						
					}
				}
				
			   // Runs whether or not anything was saved, so the icons always move to the tapped
			   // row.
			   notifyDataSetChanged();
			}
		});

		return convertView;
	}

	public static final class ViewHolder {
		public TextView location;
		public TextView timeZone;
		public TextView dst;
	}

	// Reusable function to style texts
	public static void styleText(TextView textView,
	                            Resources resources, boolean bold, boolean selected) {
		// The bold flag picks only the typeface; the colour depends on the selected flag alone,
		// theme0 when true and black_overlay otherwise.
		if(bold) {
			textView.setTypeface(CalendarStyles.boldTypeface);
			textView.setTextColor(selected ? resources.getColor(R.color.theme0) : resources.getColor(R.color.black_overlay));
		} else {
			textView.setTypeface(CalendarStyles.regularTypeface);
			textView.setTextColor(selected ? resources.getColor(R.color.theme0) : resources.getColor(R.color.black_overlay));
		}
		
	}
	
}
