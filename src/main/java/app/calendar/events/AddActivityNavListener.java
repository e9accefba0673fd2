/*
 * Toolbar navigation handler: each click is logged at error level, then sent to the activity's
 * back-press dispatcher so the toolbar arrow acts like the system back button.
 */
package app.calendar.events;

import android.util.Log;
import android.view.View;

import com.teltavio.calendar.myevents.AddActivity;

/**
 * Toolbar click that calls onBackPressed() on the activity's back-press dispatcher.
 */
public final class AddActivityNavListener implements View.OnClickListener {
    public final AddActivity activity;

    public AddActivityNavListener(AddActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        Log.e("AddActivity", "clicked toolbar onClick(View v)");
        activity.getOnBackPressedDispatcher().onBackPressed();
    }
}
