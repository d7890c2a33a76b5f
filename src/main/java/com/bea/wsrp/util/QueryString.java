/*
 * Splits the query into raw name=value pairs once, in the constructor, and decodes each key and
 * value only on lookup, so the caller picks the encoding for each lookup.
 */
package com.bea.wsrp.util;

/**
 * A parsed query string ("a=1&b=2"); values are decoded on lookup with the caller's encoding.
 */
public class QueryString
{
    private final String[] pairs;

    public QueryString(String query)
    {
        // "&amp;" becomes "&" first, so "a=1&amp;b=2" splits like "a=1&b=2". A null query gives no
        // pairs.
        String q = query == null ? "" : query.replace("&amp;", "&");
        if (q.startsWith("?"))
            q = q.substring(1);
        // "".split("&") would give one empty pair, so an empty query gets an empty array instead.
        pairs = q.length() == 0 ? new String[0] : q.split("&");
    }

    /** The first value of the parameter, decoded with the encoding, or null if absent. */
    public String getParameterValue(String name, String encoding)
    {
        for (String pair : pairs)
        {
            int i = pair.indexOf('=');
            String key = HttpUtils.decodeString(i < 0 ? pair : pair.substring(0, i), encoding);
            if (key.equals(name))
                return i < 0 ? "" : HttpUtils.decodeString(pair.substring(i + 1), encoding);
        }
        return null;
    }
}
