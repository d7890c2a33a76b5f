/*
 * Wraps a servlet response so that every header set or added is still passed to the container, and
 * is also recorded in a case-insensitive map. Each set method first clears the values recorded for
 * that name and then records the new one, while add methods append. Int and date values are
 * recorded as strings. Callers read the recorded map through getHeaders.
 */
package com.bea.wsrp.logging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper that passes headers on and also records them, so they can be logged and copied
 * into the SOAP response.
 */
public class LoggableHttpResponse extends HttpServletResponseWrapper
{
    /** The standard response headers a monitor reads from a container response. */
    public static final String[] standardHeaders = {"Cache-Control", "Connection", "Content-Encoding",
        "Content-Language", "Content-Length", "Content-Type", "Date", "Expires", "Last-Modified", "Location",
        "Pragma", "Server", "Set-Cookie", "Transfer-Encoding"};

    // names compare ignoring case, as HTTP header names do
    private final Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Starts with nothing recorded; headers set on the response before it was wrapped never show
     * up in getHeaders.
     */
    public LoggableHttpResponse(HttpServletResponse response)
    {
        super(response);
    }

    /** The headers set or added through this wrapper. */
    public Map<String, List<String>> getHeaders()
    {
        // Returns the live map itself, so later header calls show up in it and changes made by a
        // caller change what is recorded.
        return headers;
    }

    public void setHeader(String name, String value)
    {
        // The wrapped response is updated first, and only afterwards is the record adjusted.
        super.setHeader(name, value);
        // Set replaces any earlier values. The TreeMap comparator ignores case, so
        // setHeader("content-type", v) also drops values recorded under "Content-Type".
        headers.remove(name);
        record(name, value);
    }

    public void addHeader(String name, String value)
    {
        super.addHeader(name, value);
        // Add keeps earlier values, so two addHeader calls with the same name record a list of two
        // values.
        record(name, value);
    }

    public void setIntHeader(String name, int value)
    {
        super.setIntHeader(name, value);
        headers.remove(name);
        record(name, Integer.toString(value));
    }

    public void addIntHeader(String name, int value)
    {
        super.addIntHeader(name, value);
        record(name, Integer.toString(value));
    }

    public void setDateHeader(String name, long date)
    {
        super.setDateHeader(name, date);
        headers.remove(name);
        // The recorded date is the formatted text, not the millisecond value passed to the
        // container.
        record(name, formatDate(date));
    }

    public void addDateHeader(String name, long date)
    {
        super.addDateHeader(name, date);
        record(name, formatDate(date));
    }

    /**
     * A name's first use fixes the key's case in the map; later calls differing only in case
     * append to the same list.
     */
    private void record(String name, String value)
    {
        List<String> values = headers.get(name);
        if (values == null)
            headers.put(name, values = new ArrayList<String>());
        values.add(value);
    }

    private static String formatDate(long date)
    {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps day and month names in English whatever the default locale is.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        // The time zone is forced to GMT so the zzz field prints GMT, as HTTP date headers
        // require.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(date));
    }
}
