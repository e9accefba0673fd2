/*
 * Re-arms the daily calendar alarm after the device boots, using the stored fire time, but only
 * when calendar notifications are enabled. A partial wake lock with a 30-minute timeout is held
 * during onReceive and released on both exit paths.
 */
package com.teltavio.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import androidx.preference.PreferenceManager;

public class AppReceiver extends BroadcastReceiver {
    static final String TAG = "AppReceiver";
    static final String FULLTAG = "com.teltavio.calendar:" + TAG;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action;

        PowerManager powerManager =
                (PowerManager) context.getApplicationContext().getSystemService(context.POWER_SERVICE);

        PowerManager.WakeLock wakeLock = null;
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FULLTAG);
        }
        if (wakeLock != null) wakeLock.acquire(30 * 60 * 1000L /*30 min*/);


        action = intent.getAction();
        // Broadcasts without an action are ignored, but the lock must still be released before
        // returning.
        if (action==null){
            if (wakeLock != null) wakeLock.release();
            return;
        }
        Log.e("AppReceiver", "intent.getAction() = " + action);

		// Handles the standard boot action and two quick-boot variants; any other action only
		// releases the lock.
		if (action.equals("android.intent.action.BOOT_COMPLETED")
		        ||
		        action.equals("com.htc.intent.action.QUICKBOOT_POWERON")
		        || 
		        action.equals("android.intent.action.QUICKBOOT_POWERON")
		        ) 
		{
			
	        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

	        // When the preference is off, nothing is scheduled here; AlarmReceiver cancels the
	        // alarm the next time it fires with the preference off.
	        if (sp.getBoolean("notifications_calendar_enable", false)) {
	        	AlarmReceiver.setDailyAlarmFromSharedPreferences(context.getApplicationContext(), sp);
	        	
	        } 
		}

        if (wakeLock != null) wakeLock.release();
    }
}
