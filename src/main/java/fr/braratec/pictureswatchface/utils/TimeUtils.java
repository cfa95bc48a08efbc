package fr.braratec.pictureswatchface.utils;

import java.util.Calendar;

public class TimeUtils {

    /**
     * @param now current time
     * @return angle to be computed for seconds swipe sweep
     */
    public static int getSecondsSweepAngle(final Calendar now) {
        // 6 degrees per second, with milliseconds giving smooth motion. Example: 15.5 s is 15500 *
        // 6 / 1000 = 93. Range 0..359.
        return ((now.get(Calendar.SECOND) * 1000 + now.get(Calendar.MILLISECOND)) * 6) / 1000;
    }

    /**
     * @param now current time
     * @return angle to be computed for minutes swipe sweep
     */
    public static int getMinutesSweepAngle(final Calendar now) {
        // 6 degrees per minute, or 0.1 per second. Example: 30:00 is 1800 / 10 = 180.
        return (now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)) / 10;
    }

    /**
     * @param now current time
     * @return angle to be computed for hours swipe sweep
     */
    public static int getHoursSweepAngle(final Calendar now) {
        // HOUR is 0..11, at half a degree per minute. Example: 3:30 is 210 / 2 = 105, truncated by
        // integer division.
        return ((now.get(Calendar.HOUR) * 60 + now.get(Calendar.MINUTE)) / 2);
    }
}
