/*
 * Helps with HTTP values. Session ids are compared while ignoring any server suffix after '!', and
 * URL decoding falls back to UTF-8 for a null or unknown encoding and to the raw text when the
 * escapes are malformed.
 */
package com.bea.wsrp.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * HTTP helpers: session id comparison and URL decoding.
 */
public final class HttpUtils
{
    private HttpUtils()
    {
    }

    /**
     * True when both ids name the same session. The server information a container may append
     * after a '!' (e.g. "abc!123") is ignored.
     */
    public static boolean compareSessionIds(String id1, String id2)
    {
        // If either id is null the result is false, even when both are null.
        return id1 != null && id2 != null && stripServerInfo(id1).equals(stripServerInfo(id2));
    }

    /** URL-decodes the text with the encoding (UTF-8 when null or unknown); malformed text is returned as is. */
    public static String decodeString(String text, String encoding)
    {
        try
        {
            return URLDecoder.decode(text, encoding != null ? encoding : "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // An unknown encoding is retried once as UTF-8, which is always supported, so this
            // recursion ends.
            return decodeString(text, "UTF-8");
        }
        catch (IllegalArgumentException e)
        {
            // Raised by URLDecoder for bad % escapes such as "%G1".
            return text;
        }
    }

    private static String stripServerInfo(String id)
    {
        int i = id.indexOf('!');
        // Cuts at the first '!', so "abc!123" and "abc!456" both give "abc", and an id without '!'
        // is kept whole.
        return i < 0 ? id : id.substring(0, i);
    }
}
