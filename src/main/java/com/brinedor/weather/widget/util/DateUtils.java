/*
 * Formats Unix seconds as a short weekday in the default locale and time zone; dt is multiplied by
 * 1000 because Date takes milliseconds.
 */
package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * The short weekday name, such as "Mon", of a time in Unix seconds.
     */
    public static String getWeekDay(long dt) {
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }
}
