// Stand-in for the application server's cached date formatter (host code, not part of this project).
package weblogic.utils.string;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates with a pattern, reusing the last result while the time stays in the same second.
 */
public class SimpleCachingDateFormat
{
    private final SimpleDateFormat format;
    private long lastSecond = Long.MIN_VALUE;
    private String lastText;

    public SimpleCachingDateFormat(String pattern, TimeZone zone, Locale locale)
    {
        format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(zone);
    }

    /** The formatted time (milliseconds since 1970). */
    public synchronized String getDate(long time)
    {
        long second = Math.floorDiv(time, 1000L);
        if (second != lastSecond)
        {
            lastText = format.format(new Date(time));
            lastSecond = second;
        }
        return lastText;
    }
}
