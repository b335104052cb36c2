package nz.fenneria.philipstvplayer.util;

import java.util.Date;

/**
 * A static class of helper methods for working with dates.
 */
public class DateUtils {

    /**
     * Convenience method for getting yesterday's date.
     * @return Yesterday
     */
    public static Date getYesterday() {
        long time = System.currentTimeMillis();
        // Milliseconds * Seconds * Minutes * Hours * Days
        long yesterday = time - (1000 * 60 * 60 * 24);
        return new Date(yesterday);
    }

    /**
     * Returns the number of minutes that have passed since the specified date.
     * @param pastDate The date in the past from which to calculate the interval.
     * @return Minutes elapsed
     */
    public static int minutesSinceDate(Date pastDate) {
        long different = new Date().getTime() - pastDate.getTime();
        long second = 1000;
        // Truncates toward zero and drops the sign, so a future date also gives a positive count.
        // For example, 90 seconds ago gives 1.
        return (int) Math.abs(different / second / 60);
    }

    public static Date addMinutes(Date date, int minutes) {
        long time = date.getTime();
        // The long literals make the product long, so large minute values do not overflow int.
        long newTime = time + (minutes * 1000L * 60L);
        return new Date(newTime);
    }

    public static Date addSeconds(Date date, int seconds) {
        long time = date.getTime();
        long newTime = time + (seconds * 1000L);
        return new Date(newTime);
    }
}
