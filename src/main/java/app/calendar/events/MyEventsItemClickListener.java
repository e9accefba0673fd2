/*
 * Routes each list item tap to the static MyEventsActivity.toggleSelection, passing the held
 * activity, the tapped row view and its position. The row id is ignored.
 */
package app.calendar.events;

import android.view.View;
import android.widget.AdapterView;

import com.teltavio.calendar.myevents.MyEventsActivity;

public final class MyEventsItemClickListener implements AdapterView.OnItemClickListener {
    public final MyEventsActivity activity;

    public MyEventsItemClickListener(MyEventsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MyEventsActivity.toggleSelection(activity, view, position);
    }
}
