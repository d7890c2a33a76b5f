// Stand-in for the portal framework's debug log (host code, not part of this project).
package com.bea.p13n.util.debug;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Per-class debug log over java.util.logging. On when the system property
 * {@code wsrp.debug} is true (or names a package/class prefix of the class);
 * throwables are always logged.
 */
public class Debug
{
    /** True when debug output is on for this class. */
    public final boolean ON;

    private final Logger logger;

    private Debug(Class<?> c)
    {
        logger = Logger.getLogger(c.getName());
        String p = System.getProperty("wsrp.debug");
        ON = p != null && (p.equals("true") || c.getName().startsWith(p));
    }

    /** Returns the debug log of a class. */
    public static Debug getInstance(Class<?> c)
    {
        return new Debug(c);
    }

    /** True when debug output is on. */
    public boolean isOn()
    {
        return ON;
    }

    /** Logs a message, or a throwable with its stack trace. */
    public void out(Object msg)
    {
        if (msg instanceof Throwable)
            logger.log(ON ? Level.INFO : Level.FINE, String.valueOf(((Throwable) msg).getMessage()), (Throwable) msg);
        else if (ON)
            logger.info(String.valueOf(msg));
    }

    /** Logs a message followed by a value, or a throwable with its stack trace. */
    public void out(String msg, Object value)
    {
        if (value instanceof Throwable)
            logger.log(ON ? Level.INFO : Level.FINE, msg, (Throwable) value);
        else if (ON)
            logger.info(msg + " " + value);
    }
}
