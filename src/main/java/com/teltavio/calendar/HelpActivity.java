/*
 * Shows the help layout in the language held in Current.language, applying it through
 * CalendarUtils.updateLocale on creation and again on configuration changes.
 */
package com.teltavio.calendar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.teltavio.calendar.corelib.CalendarUtils;
import com.teltavio.calendar.corelib.Current;

public class HelpActivity extends FragmentActivity {

  /**
   * Closes the help screen; the View argument is not used.
   */
  public void dismiss(View v) {
    HelpActivity.this.finish();
  }

  /**
   * Reapplies the selected language after a configuration change.
   */
@Override
public void onConfigurationChanged(Configuration newConfig) {
  super.onConfigurationChanged(newConfig);
  CalendarUtils.updateLocale(this, Current.language);
}

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Applied before setContentView so the layout is inflated with the selected language's
    // resources.
    CalendarUtils.updateLocale(this, Current.language);
    
    setContentView(R.layout.activity_help);

  }
}
