/*
 * Gathers stateless helpers for the rewriters: turning MutableURI objects into strings or copies,
 * URL-encoding token values, and building the WsrpUrlRewriterException for each known failure so
 * that messages stay uniform.
 */
package com.bea.wsrp.producer.adapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.beehive.netui.core.urls.MutableURI;
import org.apache.beehive.netui.core.urls.URIContext;
import org.apache.beehive.netui.core.urls.URLType;

/**
 * Static helpers shared by the WSRP URL rewriters: URI strings, URL encoding and the
 * {@link WsrpUrlRewriterException}s they throw.
 */
public final class WsrpUrlRewriterUtilities
{
    private WsrpUrlRewriterUtilities()
    {
    }

    /**
     * @return the URI as a string, built with the library's default context
     */
    public static String getURIString(MutableURI uri)
    {
        // A null URI gives null rather than an exception.
        return uri == null ? null : uri.getURIString(MutableURI.getDefaultContext());
    }

    /**
     * @param useAmpEntity true to separate parameters with "&amp;amp;", false for a plain "&amp;"
     * @return the URI as a string
     */
    public static String getURIString(MutableURI uri, boolean useAmpEntity)
    {
        // Unlike the one-argument form, this form needs a non-null URI.
        URIContext uriContext = new URIContext();
        uriContext.setUseAmpEntity(useAmpEntity);
        return uri.getURIString(uriContext);
    }

    /**
     * @return an independent copy of the URI
     */
    public static MutableURI cloneMutableURI(MutableURI uri)
    {
        try
        {
            // The text is written with a plain '&' so that parsing it back splits the parameters,
            // and the second argument marks it as already encoded so escapes are not encoded
            // twice. Any failure becomes an internal error.
            return new MutableURI(getURIString(uri, false), true);
        }
        catch (Exception e)
        {
            throw createInternalError(e);
        }
    }

    /**
     * URL-encodes the string form of a token value.
     */
    public static String encode(Object value, String encoding)
    {
        try
        {
            // String.valueOf turns a null value into the text "null". For example, "a b" in UTF-8
            // gives "a+b".
            return URLEncoder.encode(String.valueOf(value), encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new WsrpUrlRewriterException("Unsupported character encoding: " + encoding, e);
        }
    }

    /**
     * @throws WsrpUrlRewriterException when the value is null
     */
    public static void checkNotNull(String name, Object value)
    {
        // The message starts with the given name, for example "portletHandle must not be null."
        if (value == null)
            throw new WsrpUrlRewriterException(name + " must not be null.");
    }

    public static WsrpUrlRewriterException createInternalError(Throwable cause)
    {
        // The message holds the cause's toString, so the cause's class and message show even when
        // the cause itself is not logged.
        return new WsrpUrlRewriterException("Internal error while rewriting a WSRP URL: " + cause, cause);
    }

    public static WsrpUrlRewriterException createNullResponseCharacterEncodingException()
    {
        return new WsrpUrlRewriterException("The response has no character encoding, so URL state cannot be encoded.");
    }

    public static WsrpUrlRewriterException createNullTemplateException(WsrpUrlType wsrpUrlType)
    {
        return new WsrpUrlRewriterException("No URL template for the WSRP URL type " + wsrpUrlType + ".");
    }

    public static WsrpUrlRewriterException createUnrecognizedBeehiveURLTypeException(URLType type, boolean secure)
    {
        // The secure flag only changes the message, which then tells which variant of the type was
        // not matched.
        return new WsrpUrlRewriterException("Unrecognized Beehive URL type " + type + (secure ? " (secure)." : "."));
    }

    public static WsrpUrlRewriterException createUnrecognizedStrutsURLTypeException(String type)
    {
        return new WsrpUrlRewriterException("Unrecognized Struts URL type " + type + ".");
    }
}
