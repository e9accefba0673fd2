/*
 * Forwards clicks on the navigation header, together with the clicked view, to the activity's
 * onClickNavigationHeader.
 */
package com.teltavio.calendar;

import android.view.View;

public final class NavigationHeaderClickListener implements View.OnClickListener {

    private final MainActivity activity;

    public NavigationHeaderClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onClickNavigationHeader(view);
    }
}
