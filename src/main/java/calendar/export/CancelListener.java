/*
 * Dialog button listener that does nothing but cancel the dialog it belongs to.
 */
package calendar.export;

import android.content.DialogInterface;

public final class CancelListener implements android.content.DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
