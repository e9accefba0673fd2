/*
 * Dialog with twelve radio buttons for choosing the interface language. onCreate loads the button
 * labels; onCreateView labels each button, checks the one matching Current.language and attaches
 * one shared click listener. A click on a different language goes through setLanguage, which
 * updates Current.language and the stored "ui_lang" preference, then dismisses the dialog and
 * recreates the activity; every click also posts the "requestSetLocale" fragment result to the
 * parent fragment manager.
 */
package com.teltavio.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.teltavio.calendar.corelib.Current;

/**
 * This fragment shows a dialog in which the user can select the language
 */
public class DialogFragmentLanguage extends DialogFragment {

  /**
   * Read by fixed index in onCreateView, so the resource array needs at least twelve entries in
   * the button order en, bn, hi, uk, pt, es, it, fr, de, nl, ru, hu.
   */
  public String[]  languageLabels;

  
  /**
   * Static so it needs only the activity; commit() writes the preference synchronously, so the new
   * code is stored before the caller recreates the activity. The same code string goes into
   * Current.language and "ui_lang".
   */
  public static void setLanguage(FragmentActivity activity, String newLanguage) {
    Context appContext = activity.getApplicationContext();
    Current.language = newLanguage;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("ui_lang", newLanguage);
    editor.commit();
  }
  
	@Override
	public int getTheme() {
		return R.style.RoundedCornersDialog;
	}

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes the dialog title before the dialog is built; getTheme supplies the
		// rounded-corner style.
		this.setStyle(DialogFragment.STYLE_NO_TITLE,0);
    languageLabels = getResources().getStringArray(R.array.pref_lang_opts_arr_calendar);
	}

  /**
   * One listener shared by all twelve buttons; it tells them apart by view id, and an id matching
   * none of them only posts the fragment result.
   */
  public View.OnClickListener clickListener;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout containing a title and a body text.
    final View rootView = inflater.inflate(R.layout.fragment_lang, container, false);
    clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Switch the language only if another one was chosen
        if (view.getId() == R.id.radio_en) {
          // Each branch acts only when the chosen code differs from Current.language, and
          // setLanguage runs before recreate() so the new code is already stored; Current.language
          // is dereferenced here and must not be null.
          if (!Current.language.equals("en")) {
            setLanguage(getActivity(), "en");
            getDialog().dismiss();
            getActivity().recreate();
          }
        } else if (view.getId() == R.id.radio_pt) {
          if (!Current.language.equals("pt")) {
            setLanguage(getActivity(), "pt");
            getDialog().dismiss();
            getActivity().recreate();
          }
        } else if (view.getId() == R.id.radio_uk) {
          if (!Current.language.equals("uk")) {
            setLanguage(getActivity(), "uk");
            getDialog().dismiss();
            getActivity().recreate();
          }
        } else if (view.getId() == R.id.radio_ru) {
          if (!Current.language.equals("ru")) {
            setLanguage(getActivity(), "ru");
            getDialog().dismiss();
            getActivity().recreate();
          }
        } else if (view.getId() == R.id.radio_hu) {
          if (!Current.language.equals("hu")) {
            setLanguage(getActivity(), "hu");
            getDialog().dismiss();
            getActivity().recreate();
          }
        } else if (view.getId() == R.id.radio_bn) {
            if (!Current.language.equals("bn")) {
                setLanguage(getActivity(), "bn");
                getDialog().dismiss();
                getActivity().recreate();
            }
        } else if (view.getId() == R.id.radio_hi) {
          if (!Current.language.equals("hi")) {
            setLanguage(getActivity(), "hi");
            getDialog().dismiss();
            getActivity().recreate();
          }
        } else if (view.getId() == R.id.radio_es) {
          if (!Current.language.equals("es")) {
            setLanguage(getActivity(), "es");
            getDialog().dismiss();
            getActivity().recreate();
          }
        } else if (view.getId() == R.id.radio_it) {
          if (!Current.language.equals("it")) {
            setLanguage(getActivity(), "it");
            getDialog().dismiss();
            getActivity().recreate();
          }
        } else if (view.getId() == R.id.radio_fr) {
          if (!Current.language.equals("fr")) {
            setLanguage(getActivity(), "fr");
            getDialog().dismiss();
            getActivity().recreate();
          }
        } else if (view.getId() == R.id.radio_de) {
          if (!Current.language.equals("de")) {
            setLanguage(getActivity(), "de");
            getDialog().dismiss();
            getActivity().recreate();
          }
        } else if (view.getId() == R.id.radio_nl) {
          if (!Current.language.equals("nl")) {
            setLanguage(getActivity(), "nl");
            getDialog().dismiss();
            getActivity().recreate();
          }
        }
        // The "requestSetLocale" result is sent on every click, even when the language is
        // unchanged, with an empty bundle (a null one breaks restoring the recreated activity).
        getParentFragmentManager().setFragmentResult("requestSetLocale", new Bundle());
      }
    };

    // Each button gets the shared listener, its label by index and a check mark only if its code
    // equals Current.language; if no code matches, no button starts checked.
    RadioButton radio_en = (RadioButton) rootView.findViewById(R.id.radio_en);
    radio_en.setOnClickListener(clickListener);
    radio_en.setText(languageLabels[0]);
    if (Current.language.equals("en"))
      radio_en.setChecked(true);
    RadioButton radio_bn = (RadioButton) rootView.findViewById(R.id.radio_bn);
    radio_bn.setOnClickListener(clickListener);
    radio_bn.setText(languageLabels[1]);
    if (Current.language.equals("bn"))
      radio_bn.setChecked(true);
    RadioButton radio_hi = (RadioButton) rootView.findViewById(R.id.radio_hi);
    radio_hi.setOnClickListener(clickListener);
    radio_hi.setText(languageLabels[2]);
    if (Current.language.equals("hi"))
      radio_hi.setChecked(true);
    RadioButton radio_uk = (RadioButton) rootView.findViewById(R.id.radio_uk);
    radio_uk.setOnClickListener(clickListener);
    radio_uk.setText(languageLabels[3]);
    if (Current.language.equals("uk"))
      radio_uk.setChecked(true);
    RadioButton radio_pt = (RadioButton) rootView.findViewById(R.id.radio_pt);
    radio_pt.setOnClickListener(clickListener);
    radio_pt.setText(languageLabels[4]);
    if (Current.language.equals("pt"))
      radio_pt.setChecked(true);
    RadioButton radio_es = (RadioButton) rootView.findViewById(R.id.radio_es);
    radio_es.setOnClickListener(clickListener);
    radio_es.setText(languageLabels[5]);
    if (Current.language.equals("es"))
      radio_es.setChecked(true);
    RadioButton radio_it = (RadioButton) rootView.findViewById(R.id.radio_it);
    radio_it.setOnClickListener(clickListener);
    radio_it.setText(languageLabels[6]);
    if (Current.language.equals("it"))
      radio_it.setChecked(true);
    RadioButton radio_fr = (RadioButton) rootView.findViewById(R.id.radio_fr);
    radio_fr.setOnClickListener(clickListener);
    radio_fr.setText(languageLabels[7]);
    if (Current.language.equals("fr"))
      radio_fr.setChecked(true);
    RadioButton radio_de = (RadioButton) rootView.findViewById(R.id.radio_de);
    radio_de.setOnClickListener(clickListener);
    radio_de.setText(languageLabels[8]);
    if (Current.language.equals("de"))
      radio_de.setChecked(true);
    RadioButton radio_nl = (RadioButton) rootView.findViewById(R.id.radio_nl);
    radio_nl.setOnClickListener(clickListener);
    radio_nl.setText(languageLabels[9]);
    if (Current.language.equals("nl"))
      radio_nl.setChecked(true);
    RadioButton radio_ru = (RadioButton) rootView.findViewById(R.id.radio_ru);
    radio_ru.setOnClickListener(clickListener);
    radio_ru.setText(languageLabels[10]);
    if (Current.language.equals("ru"))
      radio_ru.setChecked(true);
    RadioButton radio_hu = (RadioButton) rootView.findViewById(R.id.radio_hu);
    radio_hu.setOnClickListener(clickListener);
    radio_hu.setText(languageLabels[11]);
    if (Current.language.equals("hu"))
      radio_hu.setChecked(true);
    return rootView;
  }
}
