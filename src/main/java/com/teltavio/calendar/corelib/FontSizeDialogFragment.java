/*
 * Shows a title-less rounded dialog of eight radio buttons for text sizes 10, 13, 16, 19, 22, 28,
 * 36 and 46, with the button equal to Current.TextDescriptionFontSize checked on open. A click
 * puts the chosen size as an int under "bundleFontSizeKey" and posts it to the parent fragment
 * manager as result "requestFontSizeKey". It then dismisses the dialog; the caller must listen for
 * that request key, and this fragment never writes Current itself.
 */
package com.teltavio.calendar.corelib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.teltavio.calendar.R;

import java.util.Objects;

public class FontSizeDialogFragment extends DialogFragment {
    public FontSizeDialogFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
    }

    @Override
    public final int getTheme() {
        // Always this style, since the override ignores whatever theme setStyle stored.
        return R.style.RoundedCornersDialog;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing theme 0 leaves the theme to getTheme; the style has to be set in onCreate,
        // before the dialog is built.
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment places the returned view itself.
        View v = inflater.inflate(R.layout.fragment_fontsize, container, false);

        // Each radio id must exist in fragment_fontsize, or findViewById returns null and setText
        // throws.
        RadioButton radioButton1 = v.findViewById(R.id.radio_1);
        radioButton1.setText(String.valueOf(10));
        // Only an exact match is checked, so a stored size outside the eight leaves every button
        // unchecked.
        if (Current.TextDescriptionFontSize == 10)
            radioButton1.setChecked(true);

        radioButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putInt("bundleFontSizeKey", 10);
                // Delivered to the listener registered on the parent fragment manager for this
                // request key, so the key strings must match on both sides.
                getParentFragmentManager().setFragmentResult("requestFontSizeKey", result);
                // requireNonNull throws if no dialog exists, such as when the fragment is shown
                // embedded rather than as a dialog.
                Objects.requireNonNull(FontSizeDialogFragment.this.getDialog()).dismiss();
            }
        });

        // Same steps for 13; each listener sends its own constant, not the button's label text.
        RadioButton radioButton2 = v.findViewById(R.id.radio_2);
        radioButton2.setText(String.valueOf(13));
        if (Current.TextDescriptionFontSize == 13)
            radioButton2.setChecked(true);

        radioButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putInt("bundleFontSizeKey", 13);
                getParentFragmentManager().setFragmentResult("requestFontSizeKey", result);
                Objects.requireNonNull(FontSizeDialogFragment.this.getDialog()).dismiss();
            }
        });

        RadioButton radioButton3 = v.findViewById(R.id.radio_3);
        radioButton3.setText(String.valueOf(16));
        if (Current.TextDescriptionFontSize == 16)
            radioButton3.setChecked(true);

        radioButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putInt("bundleFontSizeKey", 16);
                getParentFragmentManager().setFragmentResult("requestFontSizeKey", result);
                Objects.requireNonNull(FontSizeDialogFragment.this.getDialog()).dismiss();
            }
        });

        RadioButton radioButton4 = v.findViewById(R.id.radio_4);
        radioButton4.setText(String.valueOf(19));
        if (Current.TextDescriptionFontSize == 19)
            radioButton4.setChecked(true);

        radioButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putInt("bundleFontSizeKey", 19);
                getParentFragmentManager().setFragmentResult("requestFontSizeKey", result);
                Objects.requireNonNull(FontSizeDialogFragment.this.getDialog()).dismiss();
            }
        });

        RadioButton radioButton5 = v.findViewById(R.id.radio_5);
        radioButton5.setText(String.valueOf(22));
        if (Current.TextDescriptionFontSize == 22)
            radioButton5.setChecked(true);

        radioButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putInt("bundleFontSizeKey", 22);
                getParentFragmentManager().setFragmentResult("requestFontSizeKey", result);
                Objects.requireNonNull(FontSizeDialogFragment.this.getDialog()).dismiss();
            }
        });

        // Sizes are not evenly spaced: steps of 3 up to 22, then 6, 8 and 10.
        RadioButton radioButton6 = v.findViewById(R.id.radio_6);
        radioButton6.setText(String.valueOf(28));
        if (Current.TextDescriptionFontSize == 28)
            radioButton6.setChecked(true);

        radioButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putInt("bundleFontSizeKey", 28);
                getParentFragmentManager().setFragmentResult("requestFontSizeKey", result);
                Objects.requireNonNull(FontSizeDialogFragment.this.getDialog()).dismiss();
            }
        });

        RadioButton radioButton7 = v.findViewById(R.id.radio_7);
        radioButton7.setText(String.valueOf(36));
        if (Current.TextDescriptionFontSize == 36)
            radioButton7.setChecked(true);

        radioButton7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putInt("bundleFontSizeKey", 36);
                getParentFragmentManager().setFragmentResult("requestFontSizeKey", result);
                Objects.requireNonNull(FontSizeDialogFragment.this.getDialog()).dismiss();
            }
        });

        // Last of the eight options; adding a size needs another radio id in the layout plus a
        // matching block here.
        RadioButton radioButton8 = v.findViewById(R.id.radio_8);
        radioButton8.setText(String.valueOf(46));
        if (Current.TextDescriptionFontSize == 46)
            radioButton8.setChecked(true);

        radioButton8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putInt("bundleFontSizeKey", 46);
                getParentFragmentManager().setFragmentResult("requestFontSizeKey", result);
                Objects.requireNonNull(FontSizeDialogFragment.this.getDialog()).dismiss();
            }
        });

        // The returned view becomes the dialog's content.
        return v;
    }


}
