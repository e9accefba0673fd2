/*
 * Runs the full calendar calculation off the main thread, then returns to the UI through the
 * main-looper handler in the ProgressHolder, which re-enables paging and hides the progress
 * indicator.
 */
package com.teltavio.calendar.export;

import android.util.Log;
import android.view.View;

import com.teltavio.calendar.Calculate;

public final class CalculationTask implements Runnable {

    public final ExportActivity.ProgressHolder progress;

    public CalculationTask(final ExportActivity.ProgressHolder progress) {
        this.progress = progress;
    }

    @Override
    public final void run() {

        Calculate.calculateAllArrays();

        Log.e("ExportActivity", "5 :::: elapsedTime (millis) = " + (System.currentTimeMillis() - progress.activity.startTime));

        progress.handler.post(new Runnable() {
            @Override
            public final void run() {
                final ExportActivity activity = progress.activity;
                // The posted runnable runs later on the main thread, so the activity may be
                // closing by then; its views are left untouched in that case.
                if (!activity.isFinishing()) {
                    activity.viewPager.setPagingEnabled(true);
                    activity.progressIndicator.setVisibility(View.GONE);
                }
            }
        });

    }
}
