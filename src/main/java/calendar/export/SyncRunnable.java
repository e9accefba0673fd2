/*
 * Holds one fragment and, when run, performs two refresh steps in a fixed order: first the
 * calendar list, then the clean button.
 */
package calendar.export;

/**
 * Posted shortly after a calendar sync request. It reloads the calendar list, so the spinner shows
 * the new event counts, and updates the clean button from the selected calendar.
 */
public final class SyncRunnable implements Runnable {
    /**
     * This is a strong reference, so the fragment stays reachable until the task runs.
     */
    public final CalendarExportFragment fragment;

    public SyncRunnable(CalendarExportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // The fragment may have been detached during the delay.
        if (!fragment.isAdded()) {
            return;
        }
        CalendarExportFragment.refreshCalendarAdapter(fragment);
        fragment.updateCleanButton(true);
    }
}
