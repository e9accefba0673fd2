/*
 * Dialog click handler that stores the picked daylight-saving choice on the activity's shared
 * location object and then leaves the screen. Every click runs store, dismiss, back in that order.
 */
package com.teltavio.calendar.corelib;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

/**
 * Stores the chosen item index as dstIndex on MyLocationActivity.internetLocation, closes the
 * dialog, then calls onBackPressed() on the activity's back-press dispatcher.
 */
public final class DstDialogListener
        implements DialogInterface.OnClickListener
{

    /**
     * Must be a MyLocationActivity when a click arrives, because onClick casts it to reach its
     * back-press dispatcher.
     */
    public final Activity activity;

    public DstDialogListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.e("UtilsDialogs", ".................................................................... DSTindexDalog which=" + which);
        // With no location object nothing is stored, but the dialog still closes and back is still
        // dispatched.
        if (MyLocationActivity.internetLocation != null) {
            switch (which) {
                case 0:
                    MyLocationActivity.internetLocation.dstIndex = 0;
                    break;
                case 1:
                    MyLocationActivity.internetLocation.dstIndex = 1;
                    break;
                case 2:
                    MyLocationActivity.internetLocation.dstIndex = 2;
                    break;
                case 3:
                    MyLocationActivity.internetLocation.dstIndex = 3;
                    break;
                // Positions 0 to 3 are stored as they are; any other value, such as a negative
                // DialogInterface button code, becomes -1.
                default:
                    MyLocationActivity.internetLocation.dstIndex = -1;
                    break;
            }
        }
        Log.e("UtilsDialogs", "!.................................................................... DSTindexDalog dismiss()");
        dialog.dismiss();
        ((MyLocationActivity) this.activity).getOnBackPressedDispatcher().onBackPressed();
    }
}
