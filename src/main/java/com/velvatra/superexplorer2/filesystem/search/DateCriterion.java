/*
 * Each constant holds a half-open window [mMinValue, mMaxValue) in epoch milliseconds. The window
 * is found by truncating a Calendar to the start of the current day, week, month or year, then
 * stepping forward or back one span. meets recomputes the window when the calendar day has changed
 * since the last computation, then tests the file's timestamp while holding the constant's lock.
 * The bound getters return whatever the last computation stored and never trigger a refresh.
 */
package com.velvatra.superexplorer2.filesystem.search;

import com.velvatra.superexplorer2.Constants;
import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.Calendar;

/**
 * Time windows on a file's timestamp. Each constant computes its bounds when the enum class
 * initializes, and again on a later day.
 */
public enum DateCriterion implements Criterion {
    /**
     * The switch in refreshValues keys on ordinal(), so reordering or inserting constants changes
     * which window each one computes.
     */
    TODAY,
    YESTERDAY,
    THIS_WEEK,
    PREVIOUS_WEEK,
    THIS_MONTH,
    PREVIOUS_MONTH,
    THIS_YEAR,
    PREVIOUS_YEAR;

    private long mMinValue;
    private long mMaxValue;
    /**
     * Time of the last bounds computation, compared by day and year in shouldRefreshValues.
     */
    private long mCreationTimestamp;

    DateCriterion() {
        mCreationTimestamp = System.currentTimeMillis();
        refreshValues();
    }

    /**
     * Compares the date now with the date of the last computation.
     */
    private boolean shouldRefreshValues() {
        final Calendar now = Calendar.getInstance();
        final int currentDay = now.get(Calendar.DAY_OF_YEAR);
        final int currentYear = now.get(Calendar.YEAR);
        // The same Calendar is reused: today's day and year are read first, then it is moved to
        // the stored time. The year is compared too, since day-of-year numbers repeat every year.
        now.setTimeInMillis(mCreationTimestamp);
        return currentDay != now.get(Calendar.DAY_OF_YEAR) || currentYear != now.get(Calendar.YEAR);
    }

    // switches on ordinal(), as this also runs from the constructor while
    // the enum constants are not all created yet
    private void refreshValues() {
        final Calendar now = Calendar.getInstance();
        // Stored before truncation, so it records the real time of this computation.
        mCreationTimestamp = now.getTimeInMillis();
        switch (ordinal()) {
            case 7: { // PREVIOUS_YEAR
                resetYear(now);
                mMaxValue = now.getTimeInMillis();
                // One calendar year, counted back from the start of January 1.
                now.add(Calendar.YEAR, -1);
                mMinValue = now.getTimeInMillis();
                break;
            }
            case 6: { // THIS_YEAR
                // Example: at any moment during a year, min is midnight on January 1 of that year
                // and max is midnight on January 1 of the next, with Calendar handling leap years.
                resetYear(now);
                mMinValue = now.getTimeInMillis();
                now.add(Calendar.YEAR, 1);
                mMaxValue = now.getTimeInMillis();
                break;
            }
            case 5: { // PREVIOUS_MONTH
                resetMonth(now);
                mMaxValue = now.getTimeInMillis();
                // Month windows use the fixed span Constants.MONTH() instead of Calendar month
                // arithmetic.
                mMinValue = mMaxValue - Constants.MONTH();
                break;
            }
            case 4: { // THIS_MONTH
                resetMonth(now);
                mMinValue = now.getTimeInMillis();
                mMaxValue = mMinValue + Constants.MONTH();
                break;
            }
            case 3: { // PREVIOUS_WEEK
                resetWeek(now);
                mMaxValue = now.getTimeInMillis();
                mMinValue = mMaxValue - 604800000L;
                break;
            }
            case 2: { // THIS_WEEK
                resetWeek(now);
                mMinValue = now.getTimeInMillis();
                mMaxValue = mMinValue + 604800000L;
                break;
            }
            case 1: { // YESTERDAY
                resetDay(now);
                mMaxValue = now.getTimeInMillis();
                // Example: at 15:30, max is midnight today and min is 86400000 ms (24 hours)
                // earlier.
                mMinValue = mMaxValue - 86400000L;
                break;
            }
            case 0: { // TODAY
                resetDay(now);
                mMinValue = now.getTimeInMillis();
                mMaxValue = mMinValue + 86400000L;
                break;
            }
        }
    }

    @Override
    public boolean meets(SEFile file) {
        synchronized (this) {
            if (shouldRefreshValues())
                refreshValues();

            final long modified = file.getTimestamp();
            // The upper bound is exclusive: a timestamp exactly at tonight's midnight belongs to
            // the next day, not TODAY.
            return modified >= mMinValue && modified < mMaxValue;
        }
    }

    @Override
    public CriterionType getType() {
        return CriterionType.DATE;
    }

    @Override
    public long getLowerBound() {
        return mMinValue;
    }

    @Override
    public long getUpperBound() {
        return mMaxValue;
    }

    @Override
    public Object getCriterion() {
        return this;
    }

    public static void resetYear(Calendar c) {
        resetDay(c);
        c.set(Calendar.DAY_OF_YEAR, 1);
    }

    private static void resetMonth(Calendar cal) {
        resetDay(cal);
        cal.set(Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * Example: Calendar numbers Sunday 1 and Monday 2, so a Sunday steps back (1 + 5) % 7 = 6 days
     * and a Monday steps back 0.
     */
    private static void resetWeek(Calendar cal) {
        resetDay(cal);
        // Steps back to the Monday on or before the current day.
        cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7));
    }

    private static void resetDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }
}
