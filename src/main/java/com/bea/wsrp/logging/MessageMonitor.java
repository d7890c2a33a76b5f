/*
 * Decides from configuration alone whether WSRP messages of a web application are monitored; it
 * has no state and cannot be instantiated.
 */
package com.bea.wsrp.logging;

import javax.servlet.ServletContext;

/**
 * Tells whether message monitoring is on for a web application: the context init parameter
 * "wsrp.messageMonitor" set to true, or else the system property of that name.
 */
public final class MessageMonitor
{
    public static final String SETTING = "wsrp.messageMonitor";

    private MessageMonitor()
    {
    }

    public static boolean isMonitorEnabled(ServletContext servletContext)
    {
        // A null context skips the init parameter, so only the system property decides.
        String value = servletContext == null ? null : servletContext.getInitParameter(SETTING);
        // A present init parameter wins even when it is "false". parseBoolean is true only for
        // "true", ignoring case, and false for null or any other text.
        return Boolean.parseBoolean(value != null ? value : System.getProperty(SETTING));
    }
}
