/*
 * Gives an input method the text around the cursor through an EditorInfo. The outer method writes
 * it into the extras bundle under the androidx EditorInfoCompat keys. The inner class passes it to
 * the platform setter instead. Both change the EditorInfo in place and return nothing.
 */
package j42;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.inputmethod.EditorInfo;

@SuppressLint("PrivateConstructorForUtilityClass")
public final class EditorInfoCompat {
    // Stores the surrounding text and the selection bounds in the editor's extras.
    public static void setSurroundingText(EditorInfo editorInfo, CharSequence charSequence, int selectionHead, int selectionEnd) {
        // extras can be null on a fresh EditorInfo, so a Bundle is made before storing.
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        // Stores a copy of the text; a null input stores null under the key.
        SpannableStringBuilder spannableStringBuilder = charSequence != null ? new SpannableStringBuilder(charSequence) : null;
        editorInfo.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", spannableStringBuilder);
        // Head and end are stored as given, with no check against the text length or against each
        // other.
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd);
    }

    public static final class a_3 {
        /**
         * EditorInfo.setInitialSurroundingSubText exists from API level 30 on, so this call needs
         * that level.
         */
        public static void setInitialSurroundingSubText(EditorInfo editorInfo, CharSequence charSequence) {
            // Passes the whole text with offset 0, so no leading text is dropped.
            editorInfo.setInitialSurroundingSubText(charSequence, 0);
        }
    }
}
