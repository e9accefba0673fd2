/*
 * Forwards a view click to the location activity's OnBackPressedDispatcher, so tapping that view
 * takes the same path as the system Back action.
 */
package com.teltavio.calendar.corelib;

import android.view.View;

public final class BackPressClickListener implements View.OnClickListener {
    public final MyLocationActivity activity;

    public BackPressClickListener(MyLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }
}
