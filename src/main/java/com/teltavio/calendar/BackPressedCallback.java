/*
 * Handles back presses for MainActivity and takes one step per press. An open start drawer is
 * closed. Otherwise, in day view (monthViewEnabled false), the static title and subtitle are
 * cleared, month view is re-enabled and the pager restart broadcast is sent. Otherwise the
 * activity finishes.
 */
package com.teltavio.calendar;

import android.util.Log;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.GravityCompat;

public final class BackPressedCallback extends OnBackPressedCallback {

    private final MainActivity activity;

    public BackPressedCallback(MainActivity activity) {
        // Passing true enables the callback from the start.
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        Log.e("MainActivity", "OnBackPressedCallback : handleOnBackPressed()");

        MainActivity activity = this.activity;

        if (activity.drawerLayout.isDrawerOpen(GravityCompat.START)) {

            activity.drawerLayout.closeDrawers();
            Log.e("MainActivity", "OnBackPressedCallback: Exit");

        } else if (!MainActivity.monthViewEnabled) {
            Log.e("MainActivity", "OnBackPressedCallback: Rerun");

            MainActivity.titleView.setText("");
            MainActivity.subtitleView.setText("");
            MainActivity.monthViewEnabled = true;
            MainActivity.sendRestartPagerBroadcast(activity.getApplicationContext());

        } else {
            activity.finish();
        }
    }
}
