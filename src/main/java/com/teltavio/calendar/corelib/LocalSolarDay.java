package com.teltavio.calendar.corelib;

import astro.ArcBounds;

/**
 * A SolarDay for the current location (index 0 takes the default branch) that adds moon rise and
 * set offsets from computeMoonData.
 */
public final class LocalSolarDay extends SolarDay {
	public double riseOffset = 0.0;
	public double setOffset = 0.0;
	public ArcBounds riseSetAtMidnight = new ArcBounds();


	// Rise and set offsets from computeMoonData for the current location
	public LocalSolarDay(double jdMidnight)
	{
		super(0, jdMidnight);

		// Retry on nearby days when no rise was found
		riseSetAtMidnight = CalendarUtils.computeMoonData(this.jdMidnight, this.geoPosition);
		// Days are retried in the order +1, -1, +3, -3. The set retry can replace a result whose
		// rise was found, so the rise offset is read before it.
		if (riseSetAtMidnight.rise == -1 ) {
			riseSetAtMidnight = CalendarUtils.computeMoonData(this.jdMidnight + 1, this.geoPosition);
			if (riseSetAtMidnight.rise == -1 ) {
				riseSetAtMidnight = CalendarUtils.computeMoonData(this.jdMidnight - 1, this.geoPosition);
				if (riseSetAtMidnight.rise == -1 ) {
					riseSetAtMidnight = CalendarUtils.computeMoonData(this.jdMidnight + 3, this.geoPosition);
					if (riseSetAtMidnight.rise == -1 ) {
						riseSetAtMidnight = CalendarUtils.computeMoonData(this.jdMidnight - 3, this.geoPosition);
					}
				}
			}
		}
		riseOffset = riseSetAtMidnight.rise;
		// Try again for setSun
		if (riseSetAtMidnight.set == -1 ) {
			riseSetAtMidnight = CalendarUtils.computeMoonData(this.jdMidnight + 1, this.geoPosition);
			if (riseSetAtMidnight.set == -1 ) {
				riseSetAtMidnight = CalendarUtils.computeMoonData(this.jdMidnight - 1, this.geoPosition);
				if (riseSetAtMidnight.set == -1 ) {
					riseSetAtMidnight = CalendarUtils.computeMoonData(this.jdMidnight + 3, this.geoPosition);
					if (riseSetAtMidnight.set == -1 ) {
						riseSetAtMidnight = CalendarUtils.computeMoonData(this.jdMidnight - 3, this.geoPosition);
					}
				}
			}
		}
		setOffset  = riseSetAtMidnight.set;
		// The offsets are day fractions. A value above 1 folds back by one day, as in SolarDay.
		if (riseOffset > 1) riseOffset -= 1;
		if (riseOffset + tzCorrection > 1) riseOffset = (riseOffset + tzCorrection) - tzCorrection - 1;
		if (setOffset > 1) setOffset -= 1;
		if (setOffset + tzCorrection > 1) setOffset = (setOffset + tzCorrection) - tzCorrection - 1;
	}
}
