/*
 * Turns a SOAP message into an HttpLogMessageImpl, copying every MIME header value into it, and
 * writes the result's text at INFO level.
 */
package com.bea.wsrp.logging;

import com.bea.wsrp.transport.soap.Message;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Message logger writing each message, with its headers, to the "com.bea.wsrp.logging" log.
 */
public class DefaultMessageLogger implements MessageLogger
{
    private static final Logger logger = Logger.getLogger("com.bea.wsrp.logging");

    public void log(Message message, String url, String contextPath, int type)
    {
        HttpLogMessageImpl logMessage = new HttpLogMessageImpl(type, url, contextPath, message.toString());
        // Each value of a multi-valued header is added on its own. Names come in the iteration
        // order of the map that getMimeHeaders returns.
        for (Map.Entry<String, List<String>> header : message.getMimeHeaders().entrySet())
        {
            for (String value : header.getValue())
                logMessage.addHeader(header.getKey(), value);
        }
        log(logMessage);
    }

    public void log(HttpLogMessageImpl logMessage)
    {
        // Written at INFO, so nothing appears when the logger's level is set above INFO.
        logger.info(logMessage.toString());
    }
}
