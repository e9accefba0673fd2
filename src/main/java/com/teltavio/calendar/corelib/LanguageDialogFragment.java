/*
 * Shows a title-less rounded dialog of twelve radio buttons for the language codes en, bn, hi, uk,
 * pt, es, it, fr, de, nl, ru and hu. Labels come from the string array pref_lang_opts_arr at fixed
 * positions 0 to 11. The button whose code equals Current.DialogFragmentFullScreenTextLanguage
 * starts checked. A click posts the code under "bundleLanguageKey" as result "requestLanguageKey"
 * to the parent fragment manager and dismisses the dialog; applying the language is left to
 * whoever listens for that key.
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

public class LanguageDialogFragment extends DialogFragment {
    /**
     * Localized labels loaded in onCreate, which runs before onCreateView, so they are ready when
     * the buttons get their text; position i must name the language of the i-th button below.
     */
    public String[] languageNames;

    public LanguageDialogFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
    }

    @Override
    public final int getTheme() {
        // Always this style; the theme stored by setStyle is not consulted by this override.
        return R.style.RoundedCornersDialog;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 defers to getTheme; setStyle must come in onCreate, before the dialog is
        // created.
        setStyle(STYLE_NO_TITLE, 0);
        // An array with fewer than twelve entries makes onCreateView throw
        // ArrayIndexOutOfBoundsException at the first missing index.
        languageNames = getResources().getStringArray(R.array.pref_lang_opts_arr);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment adds the returned view itself.
        View v = inflater.inflate(R.layout.fragment_lang, container, false);

        // Each radio id must exist in fragment_lang, else findViewById returns null and
        // setOnClickListener throws.
        RadioButton radioButton_en = v.findViewById(R.id.radio_en);
        // The value sent is the fixed code, not the label, so it is the same in every display
        // language.
        radioButton_en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putString("bundleLanguageKey", "en");
                // The key strings must match the parent's listener exactly, or no listener for
                // that key receives the result.
                getParentFragmentManager().setFragmentResult("requestLanguageKey", result);
                // requireNonNull throws when the fragment has no dialog, for example when it is
                // shown embedded rather than as a dialog.
                Objects.requireNonNull(LanguageDialogFragment.this.getDialog()).dismiss();
            }
        });
        // Index 0 pairs with "en"; each later button takes the next index in the same order as the
        // codes.
        radioButton_en.setText(languageNames[0]);
        // equals is called on the stored code, so a null there throws, and an unknown code leaves
        // every button unchecked.
        if (Current.DialogFragmentFullScreenTextLanguage.equals("en"))
            radioButton_en.setChecked(true);

        RadioButton radioButton_bn = v.findViewById(R.id.radio_bn);
        radioButton_bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putString("bundleLanguageKey", "bn");
                getParentFragmentManager().setFragmentResult("requestLanguageKey", result);
                Objects.requireNonNull(LanguageDialogFragment.this.getDialog()).dismiss();
            }
        });
        // "bn" reads index 1.
        radioButton_bn.setText(languageNames[1]);
        if (Current.DialogFragmentFullScreenTextLanguage.equals("bn"))
            radioButton_bn.setChecked(true);

        RadioButton radioButton_hi = v.findViewById(R.id.radio_hi);
        radioButton_hi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putString("bundleLanguageKey", "hi");
                getParentFragmentManager().setFragmentResult("requestLanguageKey", result);
                Objects.requireNonNull(LanguageDialogFragment.this.getDialog()).dismiss();
            }
        });
        radioButton_hi.setText(languageNames[2]);
        if (Current.DialogFragmentFullScreenTextLanguage.equals("hi"))
            radioButton_hi.setChecked(true);

        RadioButton radioButton_uk = v.findViewById(R.id.radio_uk);
        radioButton_uk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putString("bundleLanguageKey", "uk");
                getParentFragmentManager().setFragmentResult("requestLanguageKey", result);
                Objects.requireNonNull(LanguageDialogFragment.this.getDialog()).dismiss();
            }
        });
        radioButton_uk.setText(languageNames[3]);
        if (Current.DialogFragmentFullScreenTextLanguage.equals("uk"))
            radioButton_uk.setChecked(true);

        RadioButton radioButton_pt = v.findViewById(R.id.radio_pt);
        radioButton_pt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putString("bundleLanguageKey", "pt");
                getParentFragmentManager().setFragmentResult("requestLanguageKey", result);
                Objects.requireNonNull(LanguageDialogFragment.this.getDialog()).dismiss();
            }
        });
        radioButton_pt.setText(languageNames[4]);
        if (Current.DialogFragmentFullScreenTextLanguage.equals("pt"))
            radioButton_pt.setChecked(true);

        RadioButton radioButton_es = v.findViewById(R.id.radio_es);
        radioButton_es.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putString("bundleLanguageKey", "es");
                getParentFragmentManager().setFragmentResult("requestLanguageKey", result);
                Objects.requireNonNull(LanguageDialogFragment.this.getDialog()).dismiss();
            }
        });
        radioButton_es.setText(languageNames[5]);
        if (Current.DialogFragmentFullScreenTextLanguage.equals("es"))
            radioButton_es.setChecked(true);

        RadioButton radioButton_it = v.findViewById(R.id.radio_it);
        radioButton_it.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putString("bundleLanguageKey", "it");
                getParentFragmentManager().setFragmentResult("requestLanguageKey", result);
                Objects.requireNonNull(LanguageDialogFragment.this.getDialog()).dismiss();
            }
        });
        // Indices 6 to 11 follow the same pairing: it, fr, de, nl, ru, hu.
        radioButton_it.setText(languageNames[6]);
        if (Current.DialogFragmentFullScreenTextLanguage.equals("it"))
            radioButton_it.setChecked(true);

        RadioButton radioButton_fr = v.findViewById(R.id.radio_fr);
        radioButton_fr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putString("bundleLanguageKey", "fr");
                getParentFragmentManager().setFragmentResult("requestLanguageKey", result);
                Objects.requireNonNull(LanguageDialogFragment.this.getDialog()).dismiss();
            }
        });
        radioButton_fr.setText(languageNames[7]);
        if (Current.DialogFragmentFullScreenTextLanguage.equals("fr"))
            radioButton_fr.setChecked(true);

        RadioButton radioButton_de = v.findViewById(R.id.radio_de);
        radioButton_de.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putString("bundleLanguageKey", "de");
                getParentFragmentManager().setFragmentResult("requestLanguageKey", result);
                Objects.requireNonNull(LanguageDialogFragment.this.getDialog()).dismiss();
            }
        });
        radioButton_de.setText(languageNames[8]);
        if (Current.DialogFragmentFullScreenTextLanguage.equals("de"))
            radioButton_de.setChecked(true);

        RadioButton radioButton_nl = v.findViewById(R.id.radio_nl);
        radioButton_nl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putString("bundleLanguageKey", "nl");
                getParentFragmentManager().setFragmentResult("requestLanguageKey", result);
                Objects.requireNonNull(LanguageDialogFragment.this.getDialog()).dismiss();
            }
        });
        radioButton_nl.setText(languageNames[9]);
        if (Current.DialogFragmentFullScreenTextLanguage.equals("nl"))
            radioButton_nl.setChecked(true);

        RadioButton radioButton_ru = v.findViewById(R.id.radio_ru);
        radioButton_ru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putString("bundleLanguageKey", "ru");
                getParentFragmentManager().setFragmentResult("requestLanguageKey", result);
                Objects.requireNonNull(LanguageDialogFragment.this.getDialog()).dismiss();
            }
        });
        radioButton_ru.setText(languageNames[10]);
        if (Current.DialogFragmentFullScreenTextLanguage.equals("ru"))
            radioButton_ru.setChecked(true);

        RadioButton radioButton_hu = v.findViewById(R.id.radio_hu);
        radioButton_hu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = new Bundle();
                result.putString("bundleLanguageKey", "hu");
                getParentFragmentManager().setFragmentResult("requestLanguageKey", result);
                Objects.requireNonNull(LanguageDialogFragment.this.getDialog()).dismiss();
            }
        });
        // Last entry, index 11; a thirteenth language needs a new array entry, a radio id in
        // fragment_lang and another block like this.
        radioButton_hu.setText(languageNames[11]);
        if (Current.DialogFragmentFullScreenTextLanguage.equals("hu"))
            radioButton_hu.setChecked(true);

        // The returned view becomes the dialog's content.
        return v;
    }


}
