/*
 * Dialog button handler with an empty body, so its button only closes the dialog.
 */
package com.teltavio.calendar;

import android.content.DialogInterface;

public final class EmptyClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
