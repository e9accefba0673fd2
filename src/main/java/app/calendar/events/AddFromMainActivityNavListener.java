/*
 * Handles toolbar navigation clicks for the add-from-main screen. Each click is logged at error
 * level, then routed through the activity's back-press dispatcher so enabled back callbacks run as
 * they would for system back.
 */
package app.calendar.events;

import android.util.Log;
import android.view.View;

import com.teltavio.calendar.myevents.AddFromMainActivity;

/**
 * Toolbar click for AddFromMainActivity; calls onBackPressed() on its back-press dispatcher.
 */
public final class AddFromMainActivityNavListener implements View.OnClickListener {
    public final AddFromMainActivity activity;

    public AddFromMainActivityNavListener(AddFromMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        Log.e("AddFromMainActivity",
                "clicked toolbar onClick(View v)");
        activity.getOnBackPressedDispatcher().onBackPressed();
    }
}
