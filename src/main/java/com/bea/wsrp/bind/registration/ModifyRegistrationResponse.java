/*
 * Writes no content, so the response element stays empty.
 */
package com.bea.wsrp.bind.registration;

import com.bea.wsrp.bind.IMarshallable;

import org.w3c.dom.Element;

/**
 * modifyRegistrationResponse, a WSRP RegistrationState: empty, as the producer keeps no opaque
 * registration state with the consumer.
 */
public class ModifyRegistrationResponse implements IMarshallable
{
    public void writeTo(Element parent)
    {
    }
}
