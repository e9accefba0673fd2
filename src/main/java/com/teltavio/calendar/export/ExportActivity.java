/*
 * Shows the calendar export screen: a tabbed, non-swipeable pager whose paging stays off while a
 * background calculation runs. onCreate builds the pager and tabs, then prepares the environment
 * and the exporter adapters on the main thread. It then submits a CalculationTask to a four-thread
 * pool. Creating the task's ProgressHolder shows the progress indicator, and the task re-enables
 * paging and hides the indicator when it finishes. startTime anchors the elapsed-time log lines
 * that both classes write, and onDestroy shuts the pool down.
 */
package com.teltavio.calendar.export;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.teltavio.calendar.R;
import com.teltavio.calendar.Util;
import com.teltavio.calendar.corelib.Current;
import com.teltavio.calendar.corelib.NonSwipeableViewPager;
import com.teltavio.calendar.corelib.CalendarUtils;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import calendar.export.CalendarExporter;
import calendarexport.ExportPagerAdapter;
import androidx.core.os.HandlerCompat;

public class ExportActivity extends AppCompatActivity {

    public LinearProgressIndicator progressIndicator = null;
    /**
     * Shut down in onDestroy, so no new work is accepted after that; a task that is already
     * running is not interrupted by shutdown.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    public NonSwipeableViewPager viewPager = null;
    /**
     * Set in onCreate before the task is submitted, because CalculationTask reads it through the
     * holder to log the elapsed time.
     */
    public long startTime;

    /**
     * Bullets each prefs entry whose flag in the first five boolPrefs is set, in index order, and
     * bullets only defaultText when none of the five is set; a trailing bullet is always added.
     * Example: flags {false,true,false,false,true} with prefs {A,B,C,D,E} give "  • B  • E • ".
     * boolPrefs needs at least five elements, and prefs needs an entry at each index whose flag is
     * set.
     */
    public static String formatBullets(String[] prefs, boolean[] boolPrefs, String defaultText) {
        StringBuilder sb = new StringBuilder(1024);
        if (!boolPrefs[0] && !boolPrefs[1] && !boolPrefs[2] && !boolPrefs[3] && !boolPrefs[4]) {
            sb.append("  \u2022 ").append(defaultText);
        } else {
            if (boolPrefs[0]) sb.append("  \u2022 ").append(prefs[0]);
            if (boolPrefs[1]) sb.append("  \u2022 ").append(prefs[1]);
            if (boolPrefs[2]) sb.append("  \u2022 ").append(prefs[2]);
            if (boolPrefs[3]) sb.append("  \u2022 ").append(prefs[3]);
            if (boolPrefs[4]) sb.append("  \u2022 ").append(prefs[4]);
        }
        sb.append(" \u2022 ");
        return sb.toString();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        CalendarUtils.updateLocale(this, Current.language);
        setContentView(R.layout.activity_export_calendar);
        progressIndicator = findViewById(R.id.linearProgressIndicator);

        startTime = System.currentTimeMillis();
        Log.e("ExportActivity", "1 :::: elapsedTime (millis) = " + (System.currentTimeMillis() - startTime));
        // Back always ends the screen with RESULT_OK and an empty Intent, so the caller gets the
        // same result however the user leaves with back.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public final void handleOnBackPressed() {
                Log.e("ExportActivity", "OnBackPressedCallback : handleOnBackPressed()");
                setResult(RESULT_OK, new Intent());
                finish(); //finishing activity
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
        ExportPagerAdapter pagerAdapter = new ExportPagerAdapter(this, getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        // Opens on the second tab; an offscreen limit of 3 keeps the neighbouring pages alive
        // instead of rebuilding them.
        viewPager.setCurrentItem(1);
        viewPager.setOffscreenPageLimit(3);
        // Paging stays off until CalculationTask turns it back on from the main thread after the
        // calculation.
        viewPager.setPagingEnabled(false);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setSelectedTabIndicatorColor(this.getResources().getColor(R.color.ekadashi));
        tabLayout.setupWithViewPager(viewPager);
        Log.e("ExportActivity", "2 :::: elapsedTime (millis) = " + (System.currentTimeMillis() - startTime));

        final Context context = getApplicationContext();
        // This step and the exporter setup below run synchronously on the main thread before the
        // calculation starts; the numbered log lines time each stage from startTime.
        Util.prepareEnvironmentForCurrentChandravarsha(context);
        Log.e("ExportActivity", "3 :::: elapsedTime (millis) = " + (System.currentTimeMillis() - startTime));

        CalendarExporter.initAdapters(context, CalendarExporter.loadCalendars(context, 0));
        Log.e("ExportActivity", "4 :::: elapsedTime (millis) = " + (System.currentTimeMillis() - startTime));

        // The ProgressHolder is built here on the main thread, so the indicator becomes visible
        // before the task starts; the task later posts back through the holder's handler.
        executor.execute(new CalculationTask(new ProgressHolder()));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        Log.e("ExportActivity", "==============================  onRestart");
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.e("ExportActivity", "==============================  onResume");
    }

    @Override
    public final void onStart() {
        super.onStart();
        Log.e("ExportActivity", "==============================  onStart");
    }

    @Override
    public final void onStop() {
        super.onStop();
    }


    /**
     * Shows the progress indicator and carries the main-thread handler for the background calculation.
     */
    public final class ProgressHolder {
        public final ExportActivity activity = ExportActivity.this;
        /**
         * An asynchronous handler on the main looper, so its posted messages are not held back by
         * synchronization barriers.
         */
        public final Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());

        /**
         * Must run on the main thread after onCreate has assigned progressIndicator; otherwise it
         * touches a view off the UI thread or throws NullPointerException.
         */
        public ProgressHolder() {
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

}
