/*
 * Collects one logged HTTP exchange and renders it as text. The constructor fixes the direction,
 * peer URL, context path and body. addHeader then gathers header values in insertion order.
 * toString prints a heading line, one line for each header value, a blank line and then the body.
 */
package com.bea.wsrp.logging;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A logged HTTP message: its direction, the other side, the web application, the headers and the
 * SOAP text.
 */
public class HttpLogMessageImpl
{
    private final int type;

    private final String url;

    private final String contextPath;

    private final String body;

    /**
     * A LinkedHashMap keeps header names in the order each was first added, so the log shows them
     * in arrival order.
     */
    private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();

    /** @param type MessageLogger.REQUEST, RESPONSE or FAULT */
    public HttpLogMessageImpl(int type, String url, String contextPath, String body)
    {
        this.type = type;
        this.url = url;
        this.contextPath = contextPath;
        this.body = body;
    }

    /** Adds one header value; values of a name are kept in the order added. */
    public void addHeader(String name, String value)
    {
        List<String> values = headers.get(name);
        // The list is created on the first value for a name, and later values for that name are
        // appended to it.
        if (values == null)
            headers.put(name, values = new ArrayList<String>());
        values.add(value);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Any type other than REQUEST or FAULT, including RESPONSE, prints as a response. With
        // type REQUEST, url U and context /c, the heading is "WSRP request from U (web application
        // /c)".
        sb.append(type == MessageLogger.REQUEST ? "WSRP request from " : type == MessageLogger.FAULT
            ? "WSRP fault to " : "WSRP response to ");
        sb.append(url).append(" (web application ").append(contextPath).append(")\n");
        for (Map.Entry<String, List<String>> header : headers.entrySet())
        {
            for (String value : header.getValue())
                sb.append(header.getKey()).append(": ").append(value).append('\n');
        }
        // The blank line separates the headers from the body, in the way an HTTP message does.
        return sb.append('\n').append(body).toString();
    }
}
