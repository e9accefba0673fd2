package app.calendar.events;

import android.view.View;

import com.teltavio.calendar.myevents.MyEventsActivity;

/**
 * Toolbar click that calls onBackPressed() on the activity's back-press dispatcher.
 */
public final class MyEventsNavListener implements View.OnClickListener {
    public final MyEventsActivity activity;

    public MyEventsNavListener(MyEventsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }
}
