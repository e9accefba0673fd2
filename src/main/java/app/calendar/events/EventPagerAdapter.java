/*
 * Supplies the pages of the event form. It has one solar page when solarOnly is set, and solar and
 * lunar pages otherwise; each page is an EventEditFragment told its section through the
 * "section_number" argument.
 */
package app.calendar.events;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.teltavio.calendar.R;

public final class EventPagerAdapter extends FragmentPagerAdapter {

    public final Context context;
    public boolean solarOnly = false;

    public static final int[] solarTitleIds = {
            R.string.dict_event_solar
    };

    public static final int[] bothTitleIds = {
            R.string.dict_event_solar,
            R.string.dict_event_lunar
    };

    public  EventPagerAdapter(Context context, FragmentManager fm, boolean solarOnly) {
        // Only the visible page is resumed, so EventEditFragment.onResume fills the name and takes
        // focus on the current tab only.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        this.context = context;
        this.solarOnly = solarOnly;
    }

    @Override
    public final Fragment getItem(int position) {
        // Create a new EventEditFragment for this page and return it.
        int section_number = position + 1;

        Fragment fragment = new EventEditFragment();

        Bundle args = new Bundle();
        args.putInt("section_number", section_number);
        fragment.setArguments(args);


        return fragment;
    }

    @Override
    public final int getCount() {
        if(solarOnly){
            return 1;
        }else {
            return 2;
        }
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        if(solarOnly){
            // Titles follow the same positions as getCount, so only position 0 is requested when
            // solarOnly is set.
            return context.getResources().getString(solarTitleIds[position]);
        }else{
            return context.getResources().getString(bothTitleIds[position]);
        }
    }
}
