/*
 * Static checks of the servlet environment and the JVM the producer runs in: the web application's
 * name from a context path, whether assertions or the production-mode system property are on, and
 * whether a SOAP message has body content. Holds no state, and every call reads its inputs afresh.
 */
package com.bea.wsrp.util;

import com.bea.wsrp.transport.soap.Message;
import com.bea.wsrp.transport.soap.MessageException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * What the producer asks of its server: web application names, run modes and message checks.
 */
public final class ServerAdapter
{
    /** System property that, set to true, puts the server in production mode. */
    public static final String PRODUCTION_MODE = "wsrp.productionMode";

    private ServerAdapter()
    {
    }

    /** The web application's name: its context path without the leading '/', or its display name for the root. */
    public static String getWebAppName(ServletContext servletContext)
    {
        if (servletContext == null)
            return null;
        // The root context path "" gives "", so the display name is used instead when there is
        // one. "/portal" gives "portal".
        String name = name(servletContext.getContextPath());
        return name.length() == 0 && servletContext.getServletContextName() != null
            ? servletContext.getServletContextName() : name;
    }

    /** The name of the web application serving the request (its context path without '/'). */
    public static String getWebAppName(HttpServletRequest request)
    {
        return name(request.getContextPath());
    }

    public static boolean isAssertEnabled()
    {
        // The assertion status the JVM would give this class, as set for example by -ea.
        return ServerAdapter.class.desiredAssertionStatus();
    }

    public static boolean isInProductionMode()
    {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. An unset
        // property gives false.
        return Boolean.getBoolean(PRODUCTION_MODE);
    }

    /** Checks that the message has a SOAP body with content (an operation element or a fault). */
    public static void validate(Message message) throws MessageException
    {
        if (message == null || message.getSoapPart() == null || message.getSoapPart().getBodyType() == null)
            throw new MessageException("The SOAP message has no body content.");
    }

    private static String name(String contextPath)
    {
        return contextPath == null ? "" : contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;
    }
}
