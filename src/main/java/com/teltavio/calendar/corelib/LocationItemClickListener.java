/*
 * Routes each list item tap to MyLocationActivity.toggleSelection, passing the stored activity,
 * the tapped row view and its position; the parent adapter view and the row id are not passed on.
 */
package com.teltavio.calendar.corelib;

import android.view.View;
import android.widget.AdapterView;

public final class LocationItemClickListener implements AdapterView.OnItemClickListener {
    public final MyLocationActivity activity;

    public LocationItemClickListener(MyLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(
            AdapterView<?> parent,
            View view,
            int position,
            long id
    ) {
        MyLocationActivity.toggleSelection(activity, view, position);
    }
}
