/*
 * Immutable holder of a single message; the reference is fixed at construction, though the message
 * it points to can still be changed through its own setters.
 */
package com.bea.wsrp.proxy;

import com.bea.wsrp.transport.soap.Message;

/**
 * The SOAP message an in-process consumer hands the producer, and the producer hands back, in
 * the request attribute "_PAYLOAD_".
 */
public class LocalProxyPayload
{
    private final Message payload;

    public LocalProxyPayload(Message payload)
    {
        this.payload = payload;
    }

    public Message getPayload()
    {
        return payload;
    }
}
