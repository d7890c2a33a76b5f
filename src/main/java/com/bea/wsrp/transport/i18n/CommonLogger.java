/*
 * Static-only helpers that write warnings with fixed wording to one named JDK logger; the private
 * constructor prevents instances.
 */
package com.bea.wsrp.transport.i18n;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Message catalog shared by the producer's descriptor checks: one log message per method.
 */
public final class CommonLogger
{
    /**
     * Output follows whatever handlers and level the JDK logging configuration gives this logger
     * name.
     */
    private static final Logger logger = Logger.getLogger("com.bea.wsrp.common");

    private CommonLogger()
    {
    }

    /** A descriptor file of a web application is not valid against its schema. */
    public static void logInvalidEntity(String webAppName, String filePath)
    {
        logger.log(Level.WARNING, "The file " + filePath + " in web application " + webAppName
            + " is not valid against its schema.");
    }

    /** One validation error of the file reported by logInvalidEntity. */
    public static void logInvalidEntityErrorMessage(int index, String message)
    {
        // The index is printed exactly as given, so the numbering is up to the caller.
        logger.log(Level.WARNING, "Validation error " + index + ": " + message);
    }
}
