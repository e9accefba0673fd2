/*
 * Wraps an input connection so content committed by an input method is first offered to the host
 * view as clip data. commitContent builds a ClipData from the content's description and URI, adds
 * the link URI and extras, and passes the result to d0_2.j. Only a null return counts as handled;
 * otherwise the wrapped connection gets the original call.
 */
package j42;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import h0.d0_2;

public final class c_2 extends InputConnectionWrapper {
    public final d_2 a;

    public c_2(InputConnection inputConnection, b_2 contentHost) {
        // false makes the wrapper immutable, so setTarget cannot replace the wrapped connection
        // later.
        super(inputConnection, false);
        this.a = contentHost;
    }

    @Override // android.view.inputmethod.InputConnectionWrapper, android.view.inputmethod.InputConnection
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle bundle) {
        e_2 inputContentInfoCompat;
        boolean handled = false;
        if (inputContentInfo == null) {
            inputContentInfoCompat = null;
        } else {
            inputContentInfoCompat = new e_2(new e_2.a_2(inputContentInfo));
        }
        View view = (View) ((b_2) this.a).view;
        insert: {
            Bundle extras;
            // The read-URI grant flag needs a permission request first; if it throws, insertion is
            // skipped and the wrapped connection is used.
            if ((flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    ((e_2.a_2) inputContentInfoCompat.a).b();
                } catch (Exception e) {
                    Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                    break insert;
                }
                InputContentInfo inputContentInfo2 = (InputContentInfo) ((e_2.a_2) inputContentInfoCompat.a).a();
                // The caller's bundle is copied rather than changed before the content info is
                // added. A null bundle is replaced by a fresh one.
                if (bundle == null) {
                    extras = new Bundle();
                } else {
                    extras = new Bundle(bundle);
                }
                extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo2);
            } else {
                // Without the grant flag, the caller's bundle passes through unchanged and may be
                // null.
                extras = bundle;
            }
            e_2.a_2 impl = (e_2.a_2) inputContentInfoCompat.a;
            ClipData clipData = new ClipData(impl.a.getDescription(), new ClipData.Item(impl.a.getContentUri()));
            h0.d_2.b_2 builder;
            // API 31 and later use one builder class and older versions another. Both receive the
            // same clip and source value 2.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder = new h0.d_2.a_2(clipData, 2);
            } else {
                builder = new h0.d_2.c_2(clipData, 2);
            }
            builder.c(impl.a.getLinkUri());
            builder.b(extras);
            handled = d0_2.j(view, builder.a()) == null;
        }
        if (handled) {
            return true;
        }
        // Reached when insertion was skipped or d0_2.j returned non-null. The original, unwrapped
        // arguments go to the wrapped connection.
        return super.commitContent(inputContentInfo, flags, bundle);
    }
}
