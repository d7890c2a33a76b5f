// Stand-in for the portal framework's date-time value (host code, not part of this project).
package com.bea.p13n.xml.schema;

import java.sql.Timestamp;
import java.util.Calendar;

/** An instant in time. */
public class TimeInstant
{
    private final long millis;

    private TimeInstant(long millis)
    {
        this.millis = millis;
    }

    public static TimeInstant createTimeInstant(Calendar calendar)
    {
        return new TimeInstant(calendar.getTimeInMillis());
    }

    public Timestamp toTimestamp()
    {
        return new Timestamp(millis);
    }
}
