/*
 * Supplies the export tabs to a ViewPager. The tab count and titles come from titleIds, and each
 * page is a new CalendarExportFragment that learns its section from its arguments.
 */
package calendarexport;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import calendar.export.CalendarExportFragment;

import com.teltavio.calendar.R;

/**
 * Pager with the three export tabs, each a CalendarExportFragment: device or cloud calendars, a
 * local calendar and the clipboard.
 */
public final class ExportPagerAdapter extends FragmentPagerAdapter {

    public final Context context;

    /**
     * The order must match the section numbers that getItem derives; the array length is the tab
     * count.
     */
    public static final int[] titleIds = {
            R.string.calendar_export_cloud_tab,
            R.string.calendar_export_local_tab,
            R.string.calendar_export_clipboard_tab
    };

    public ExportPagerAdapter(Context context, FragmentManager fm) {
        // With this behaviour only the visible page is resumed; the others stay at most started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        this.context = context;
    }

    /**
     * Position 0 becomes section 1 (cloud), 1 becomes section 2 (local) and 2 becomes section 3
     * (clipboard), the numbers CalendarExportFragment switches on.
     */
    @Override
    public final Fragment getItem(int position) {
        int section_number = position + 1;

        Fragment fragment = new CalendarExportFragment();

        Bundle args = new Bundle();
        // Passed through arguments, which survive the fragment being recreated, unlike a
        // constructor parameter.
        args.putInt("section_number", section_number);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final int getCount() {
        return titleIds.length;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // A position outside 0..2 throws ArrayIndexOutOfBoundsException.
        return context.getResources().getString(titleIds[position]);
    }
}
