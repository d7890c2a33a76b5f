/*
 * Static-only helper that writes SOAP transport warnings to one named JDK logger.
 */
package com.bea.wsrp.transport.i18n;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Message catalog of the SOAP transport: one log message per method.
 */
public final class TransportLogger
{
    private static final Logger logger = Logger.getLogger("com.bea.wsrp.transport");

    private TransportLogger()
    {
    }

    /** A SOAP message failed validation; the message text is logged with the cause. */
    public static void logFailedToValidateMessage(String message, Throwable t)
    {
        // The whole message text goes into the log record, and the throwable is attached for its
        // stack trace.
        logger.log(Level.WARNING, "The following SOAP message failed validation:\n" + message, t);
    }
}
