package com.bea.wsrp.logging;

import com.bea.wsrp.transport.soap.Message;

/**
 * Logs the SOAP messages a producer receives and sends, with their transport headers.
 */
public interface MessageLogger
{
    /** Type of an incoming request. */
    int REQUEST = 1;

    /** Type of an outgoing response. */
    int RESPONSE = 2;

    /** Type of an outgoing fault. */
    int FAULT = 3;

    /** Logs a message with its MIME headers; url names the other side, type is REQUEST, RESPONSE or FAULT. */
    void log(Message message, String url, String contextPath, int type);

    /** Logs a message already put together with its headers. */
    void log(HttpLogMessageImpl logMessage);
}
