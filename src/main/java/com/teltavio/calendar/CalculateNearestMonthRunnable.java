/*
 * Prepares event arrays for one month page, then finishes in a Runnable posted to the task's
 * handler. Paging on the shared month pager is switched off before the calculation and switched
 * back on only in that posted Runnable, so the pager cannot be swiped while arrays are being
 * prepared.
 */
package com.teltavio.calendar;

public final class CalculateNearestMonthRunnable implements Runnable {
    public final MainActivity.AsyncTask_CalculateNearestMonthForPosition calculateTask;

    public CalculateNearestMonthRunnable(MainActivity.AsyncTask_CalculateNearestMonthForPosition calculateTask) {
        this.calculateTask = calculateTask;
    }

    @Override
    public final void run() {
        MainActivity.monthWidget.viewPager.setPagingEnabled(false);
        Calculate.prepareEventArraysForPosition(calculateTask.position,
                calculateTask.monthNumber,
                calculateTask.yearNumber);
        calculateTask.handler.post(new Runnable() {
            @Override
            public final void run() {
                final MainActivity activity = calculateTask.activity;
                // When the activity is finishing, the posted step stops here, so paging stays
                // disabled and the title is left as it is.
                if (activity.isFinishing()) return;

                MainActivity.monthWidget.viewPager.setPagingEnabled(true);
                String buildType = activity.getApplicationContext().getResources().getString(R.string._build_type);
                // In DEBUG builds a "+" is appended to the title each time a calculation
                // completes, which gives a visible count of finished runs.
                if (buildType.equals("DEBUG")) {
                    MainActivity.titleView.setText(MainActivity.titleView.getText() + "+");
                }
            }
        });
    }
}
