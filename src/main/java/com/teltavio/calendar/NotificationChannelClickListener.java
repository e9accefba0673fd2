/*
 * Opens the system settings page for the app's notification channel "my_channel_01" when the
 * preference is clicked. Both the package name and the channel id are passed to the system.
 */
package com.teltavio.calendar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import androidx.preference.Preference;

public final class NotificationChannelClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity activity;

    public NotificationChannelClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        final NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        final String id = "my_channel_01";
        final NotificationChannel mChannel = notificationManager.getNotificationChannel(id);
        // When the channel does not exist, nothing opens, but the click is still reported as
        // handled by returning true.
        if (mChannel != null) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, mChannel.getId());
            activity.startActivity(intent);
        }
        return true;
    }
}
