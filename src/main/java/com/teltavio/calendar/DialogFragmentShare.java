/*
 * Dialog fragment that declares no members, so it behaves as DialogFragment.
 */
package com.teltavio.calendar;

import androidx.fragment.app.DialogFragment;

public class DialogFragmentShare extends DialogFragment {
}
