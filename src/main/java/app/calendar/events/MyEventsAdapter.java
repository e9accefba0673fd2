/*
 * Binds a list of user events to list rows, one row per entry in the shared events list. getView
 * reuses rows through a ViewHolder tag and fills the day, month and year text. Lunar events use
 * tithi and masa names, and solar events use month names. Icon and text are dimmed for events that
 * are not visible. A position-keyed selection set paints selected rows red, and clearSelection
 * replaces that set and redraws.
 */
package app.calendar.events;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltavio.calendar.R;
import com.teltavio.calendar.gui.VEvent;
import com.teltavio.calendar.corelib.CalendarStyles;
import com.teltavio.calendar.corelib.CalendarUtils;

import java.util.ArrayList;

public final class MyEventsAdapter extends BaseAdapter {

	public final LayoutInflater inflater;
	public final Context context;
	/**
	 * Held by reference, not copied, so the owner's changes show after notifyDataSetChanged.
	 * getCount, getItem and getView all index into it.
	 */
	public final ArrayList<VEvent> events;
	public final String[] monthNames;
	public final String[] tithiNames = CalendarUtils.tithiNames;
	public final String[] masaNames;
	public final String[] repeatPeriodNames;

	public Drawable solarIcon = null;
	public Drawable lunarIcon = null;
	public Drawable solarFaintIcon = null;
	public Drawable lunarFaintIcon = null;
	
	/**
	 * Positions mapped to true get a red background, and missing keys read as false, so rows start
	 * unselected. Keys are positions, so a mark stays on its index if the list is reordered.
	 */
	public SparseBooleanArray selected = new SparseBooleanArray();

	/**
	 * Name arrays and all four icons are loaded once here. getView then only fetches label strings
	 * and colors per row.
	 */
	public MyEventsAdapter(Context context, ArrayList<VEvent> events) {
		super();
		this.context = context;
		this.events = events;
		inflater = LayoutInflater.from(context);
		masaNames = context.getResources().getStringArray(R.array.masa_name_wide_array);
	    monthNames = context.getResources().getStringArray(R.array.calendar_months_array);
	    repeatPeriodNames = context.getResources().getStringArray(R.array.calendar_myevent_repeat_period_year);

		solarIcon = CalendarUtils.loadDrawable(context.getResources(), R.mipmap.ic_om_yellow_om, context.getTheme());
		lunarIcon = CalendarUtils.loadDrawable(context.getResources(), R.mipmap.ic_om_blue_om, context.getTheme());
		solarFaintIcon = CalendarUtils.loadDrawable(context.getResources(), R.mipmap.ic_om_yellow_om_50,
				context.getTheme());
		lunarFaintIcon = CalendarUtils.loadDrawable(context.getResources(), R.mipmap.ic_om_blue_om_50,
				context.getTheme());
	}

	@Override
	public final int getCount() {
		return events.size();
	}

	/**
	 * Bold selects the bold typeface. Faint switches the text color from full-alpha black to
	 * half-alpha black, which is used for hidden events.
	 */
	public static void applyTextStyle(TextView v, View convertView, boolean isBold, boolean isFaint) {
		v.setTypeface(isBold ? CalendarStyles.boldTypeface : CalendarStyles.regularTypeface);
		v.setTextColor(convertView.getResources().getColor(isFaint ? R.color.blackWithAlphaLevel_50 : R.color.blackWithAlphaLevel_100));
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v;
		// A null convertView means no recycled row is available. Inflate a new row and cache its
		// child views in a holder stored as the tag, so recycled rows skip findViewById.
		if (convertView == null) {
			v = inflater.inflate(R.layout.my_event_list_row_layout, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) v.findViewById(R.id.name);
			holder.dayText = (TextView) v.findViewById(R.id.D);
			holder.masaText = (TextView) v.findViewById(R.id.M);
			holder.yearText = (TextView) v.findViewById(R.id.Y);

			holder.iconView = (ImageView) v.findViewById(R.id.iconCurrentType);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}

		byte tithiNumber = 0;
		int year = 0;
		byte masaNumber = 0;
		final boolean isLunar = events.get(position).lunar();
		// period indexes repeatPeriodNames directly, so it must lie between 0 and that array's
		// length minus one.
		int repeatPeriod = events.get(position).period;

		holder.nameText.setText(events.get(position).name);

		if (isLunar) {
			year = events.get(position).y;
			tithiNumber = events.get(position).d;
			masaNumber = events.get(position).m;

			Log.e("MyListAdapter", "getView masaNumber = " + masaNumber + "  tithiNumber = " + tithiNumber);

            holder.yearText.setText(String.valueOf(year) + " " + context.getResources().getString(R.string.calendar_dayview_gaurabda) + " " + "[" + repeatPeriodNames[repeatPeriod] + "]");
			
			// Masa and tithi numbers are 1-based: masaNumber 1 reads masaNames[0]. A stored 0
			// would throw ArrayIndexOutOfBoundsException.
			holder.masaText.setText(String.valueOf(masaNumber) + " " + context.getResources().getString(R.string.dict_masa_)+": " +  masaNames[masaNumber-1]);
			holder.dayText.setText(String.valueOf(tithiNumber) + " " + context.getResources().getString(R.string.dict_tithi_)+": " + tithiNames[tithiNumber-1]);
			if(events.get(position).isVisible()) {
				holder.iconView.setImageDrawable(lunarIcon);
			} else {
				holder.iconView.setImageDrawable(lunarFaintIcon);
			}

		} else {
			year = events.get(position).y;
			tithiNumber = events.get(position).d;
			masaNumber = events.get(position).m;

            holder.yearText.setText(String.valueOf(year) + " "+ context.getResources().getString(R.string.calendar_dayview_year)+" " + "[" + repeatPeriodNames[repeatPeriod] + "]");
            
			// Solar months use the same 1-based index, so m = 12 shows monthNames[11]. The day
			// line shows only the number and a label, with no name lookup.
			holder.masaText.setText(String.valueOf(masaNumber) + " " +  context.getResources().getString(R.string.dict_month)+ ": " + monthNames[masaNumber-1] );
			holder.dayText.setText(String.valueOf(tithiNumber) + " "+context.getResources().getString(R.string.dict_day));
			
			if(events.get(position).isVisible()) {
				holder.iconView.setImageDrawable(solarIcon);
			} else {
				holder.iconView.setImageDrawable(solarFaintIcon);
			}

		}

		// Typeface, color and background are set on every call, because a recycled row may still
		// carry another event's styling.
		if(events.get(position).isVisible()) {
			applyTextStyle(holder.nameText, v, true, false);
			applyTextStyle(holder.dayText, v, false, false);
			applyTextStyle(holder.masaText, v, false, false);
			applyTextStyle(holder.yearText, v, false, false);
		} else {
			applyTextStyle(holder.nameText, v, true, true);
			applyTextStyle(holder.dayText, v, false, true);
			applyTextStyle(holder.masaText, v, false, true);
			applyTextStyle(holder.yearText, v, false, true);
		}

		if (selected.get(position)) {
			v.setBackgroundColor(Color.RED);
		} else {
			v.setBackgroundColor(Color.WHITE);
		}
		
		return v;
	}

	public static final class ViewHolder {
		public TextView nameText;
		public TextView dayText;
		public TextView masaText;
		public TextView yearText;
		public ImageView iconView;
	}

	@Override
	public final long getItemId(int pos) {
		// The id is just the position, so ids do not stay with an event when the list changes.
		return pos;
	}

	@Override
	public final Object getItem(int pos) {
		return events.get(pos);
	}

	/**
	 * Replaces the selection set instead of clearing it, then redraws so every row returns to
	 * white.
	 */
	public final void clearSelection() {
		this.selected = new SparseBooleanArray();
		notifyDataSetChanged();
	}

}
