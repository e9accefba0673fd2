/*
 * Opens the system notification settings page for this app when a preference is clicked. The
 * activity's package name tells the system which app's page to show.
 */
package com.teltavio.calendar;

import android.content.Intent;
import android.provider.Settings;

import androidx.preference.Preference;

public final class AppNotificationSettingsClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity activity;

    public AppNotificationSettingsClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
        // Returning true reports the click as handled to the preference framework.
        return true;
    }
}
