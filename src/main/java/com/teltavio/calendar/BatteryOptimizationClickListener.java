/*
 * Asks the system, on a view click, to exempt this app from battery optimizations. The request
 * names the app through a "package:" URI built from the context's package name.
 */
package com.teltavio.calendar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

public final class BatteryOptimizationClickListener implements View.OnClickListener {
    public final Context context;

    public BatteryOptimizationClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        i.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(i);
    }
}
