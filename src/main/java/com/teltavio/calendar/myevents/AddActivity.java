/*
 * Hosts a tabbed screen for adding an event: a toolbar, a ViewPager filled by EventPagerAdapter
 * with TabLayout tabs, and one always-shown add action in the menu. Selecting a page stores its
 * index plus one in currentPage. The add action passes that value to
 * EventEditFragment.addNewEvent. A nonzero returned key is sent back to the caller as the "key"
 * extra with RESULT_OK and the activity finishes. Back presses and the Up item both end in the
 * registered back callback, which finishes without setting a result.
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

import app.calendar.events.AddActivityNavListener;
import app.calendar.events.EventEditFragment;
import app.calendar.events.EventPagerAdapter;

public class AddActivity extends AppCompatActivity
{
    /**
     * One-based number of the selected page: index plus one, set in onPageSelected. It stays 0
     * until a selection event arrives.
     */
    public int currentPage;
    /**
     * Reference kept from onCreateOptionsMenu; it is null until the menu has been built.
     */
    public MenuItem addMenuItem = null;

    @Override public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e("AddActivity", "================================!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! onCreate");
        // The locale is applied before setContentView so the layout inflates with localized
        // resources.
        CalendarUtils.updateLocale(this, Current.language);
        setContentView(R.layout.activity_my_events_add_from_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.event_type4));

        toolbar.setNavigationOnClickListener(new AddActivityNavListener(this));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setSubtitle("");
        getSupportActionBar().setTitle("");

        // The false third argument is the same slot that AddFromMainActivity fills from its intent
        // extra.
        EventPagerAdapter mSectionsPagerAdapter = new EventPagerAdapter(this, getSupportFragmentManager(), false);
        final ViewPager viewPager = (ViewPager)findViewById(R.id.view_pager);
        viewPager.setAdapter(mSectionsPagerAdapter);
        // The listener is attached before setCurrentItem so the starting page can reach
        // currentPage.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override public final void onPageScrolled(int i, float v, int i1) {}
            @Override public final void onPageSelected(int i)
            {
                // Converts the zero-based index to the one-based value given to addNewEvent; index
                // 1 gives 2.
                currentPage = i + 1;
            }
            @Override public final void onPageScrollStateChanged(int i) {}
        });
        // Opens on the second tab (index 1), which gives currentPage 2.
        viewPager.setCurrentItem(1);

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabs);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.ekadashi));
        tabLayout.setupWithViewPager(viewPager);

        // Registered with this activity as lifecycle owner. It finishes without calling setResult,
        // so the caller receives the default cancelled result and no key.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            @Override public final void handleOnBackPressed()
            {
                Log.e("AddActivity", "OnBackPressedCallback : handleOnBackPressed()");
                finish();
            }
        });
    }

    @Override public final boolean onCreateOptionsMenu(Menu menu)
    {
        Log.e("AddActivity", "================================!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! onCreateOptionsMenu");
        // Item id 1 must match case 1 in onOptionsItemSelected, which is where the add action is
        // handled.
        addMenuItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.dict_add_new_event_);
        addMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override public final boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 1:
                Log.e("AddActivity", "1 ================================!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! MENU_ITEM_1");
                Log.e("AddActivity", "before PlaceholderFragment.processAddNewEvent(getApplicationContext() ");
                // Saves the event for the current page and returns its key; 0 is taken as failure.
                int key = EventEditFragment.addNewEvent(getApplicationContext(), currentPage);
                Log.e("AddActivity", "after PlaceholderFragment.processAddNewEvent(getApplicationContext() ");
                // On a 0 key no result is set and the activity stays open, so the user can retry.
                if (key == 0) {
                    Log.e("AddActivity", "2 ================================!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! MENU_ITEM_1");
                    return false;
                }
                Log.e("AddActivity", "3 ================================!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! MENU_ITEM_1");
                Log.e("AddActivity", "new KEY=" + key);
                // The caller reads the new event's key from the "key" int extra of a RESULT_OK
                // result.
                Intent intent = new Intent();
                intent.putExtra("key", key);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
            case android.R.id.home:
                Log.e("AddActivity", "clicked android.R.id.home");
                // Up is routed through the dispatcher so it runs the same back callback, and
                // therefore finish, as the system back press.
                getOnBackPressedDispatcher().onBackPressed();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * These lifecycle overrides only call super; being final, they stop subclasses from overriding
     * them.
     */
    @Override public final void onStart() { super.onStart(); }
    @Override public final void onResume() { super.onResume(); }
    @Override public final void onPause() { super.onPause(); }
    @Override public final void onStop() { super.onStop(); }
    @Override public final void onRestart() { super.onRestart(); }
    @Override public final void onDestroy() { super.onDestroy(); }
    @Override public final void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); }
}
