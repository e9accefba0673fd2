/*
 * Builds the same add-event screen as AddActivity, using the main colour on the toolbar. It reads
 * the optional boolean extra "eventIsInAdhikaMasa" from the launching intent. That flag is passed
 * to EventPagerAdapter and picks the starting tab. Choosing the add action calls
 * EventEditFragment.addNewEvent with the one-based page number. A nonzero key is returned in the
 * "key" extra with RESULT_OK, after which the activity finishes. Back and Up both finish through
 * the registered back callback without setting a result.
 */
package com.teltavio.calendar.myevents;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.teltavio.calendar.R;
import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.Current;
import com.google.android.material.tabs.TabLayout;

import app.calendar.events.AddFromMainActivityNavListener;
import app.calendar.events.EventEditFragment;
import app.calendar.events.EventPagerAdapter;

public class AddFromMainActivity extends AppCompatActivity
{
    /**
     * One-based selected page, set as index plus one. It is passed to addNewEvent.
     */
    public int currentPage;
    public MenuItem addMenuItem = null;

    @Override public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e("AddFromMainActivity", "AddFromMainActivity onCreate.");
        // The extras are null when the activity is launched without any. The flag then stays
        // false, as it does when the key is absent, since getBoolean returns false for a missing
        // key.
        Bundle extras = getIntent().getExtras();
        boolean eventIsInAdhikaMasa = false;
        if (extras != null)
        {
            eventIsInAdhikaMasa = extras.getBoolean("eventIsInAdhikaMasa");
        }
        CalendarUtils.updateLocale(this, Current.language);
        setContentView(R.layout.activity_my_events_add_from_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.main_color));
        toolbar.setNavigationOnClickListener(new AddFromMainActivityNavListener(this));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setSubtitle("");
        getSupportActionBar().setTitle("");

        // The flag from the intent is handed to the adapter, unlike AddActivity, which always
        // passes false.
        EventPagerAdapter mSectionsPagerAdapter = new EventPagerAdapter(this, getSupportFragmentManager(), eventIsInAdhikaMasa);
        final ViewPager viewPager = (ViewPager)findViewById(R.id.view_pager);
        viewPager.setAdapter(mSectionsPagerAdapter);
        // Registered before setCurrentItem so the starting page can update currentPage.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override public final void onPageScrolled(int i, float v, int i1) {}
            @Override public final void onPageSelected(int i)
            {
                currentPage = i + 1;
                Log.e("AddFromMainActivity", "========================== onPageSelected masaNumber = " + currentPage);
            }
            @Override public final void onPageScrollStateChanged(int i) {}
        });
        // Example: a true flag opens index 0, so currentPage becomes 1; a false flag opens index
        // 1, so currentPage becomes 2.
        if (eventIsInAdhikaMasa) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(1);
        }

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabs);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.ekadashi));
        tabLayout.setupWithViewPager(viewPager);

        // Finishes without setResult, so the caller sees a cancelled result with no key.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override public final void handleOnBackPressed()
            {
                Log.e("AddFromMainActivity", "OnBackPressedCallback : handleOnBackPressed()");
                finish();
            }
        });
    }

    @Override public final boolean onCreateOptionsMenu(Menu menu)
    {
        // Id 1 here is the id matched by case 1 below.
        addMenuItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.dict_add_new_event_);
        addMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override public final boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 1:
                // A key of 0 means no event was created.
                int key = EventEditFragment.addNewEvent(getApplicationContext(), currentPage);
                // Returning false leaves the screen open with no result set.
                if (key == 0) {
                    return false;
                }
                Intent intent = new Intent();
                intent.putExtra("key", key);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
            case android.R.id.home:
                // Sends Up through the back dispatcher so it ends in the same callback and finish.
                getOnBackPressedDispatcher().onBackPressed();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public final void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); }
}
