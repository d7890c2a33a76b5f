package com.bea.wsrp.bind.registration;

import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.bind.property.Xml;

import org.w3c.dom.Element;

/**
 * modifyRegistrationResponse, a WSRP RegistrationState: the new opaque registration state, if
 * the producer keeps one with the consumer.
 */
public class ModifyRegistrationResponse implements IMarshallable
{
    private byte[] registrationState;

    public void setRegistrationState(byte[] registrationState)
    {
        this.registrationState = registrationState;
    }

    public void writeTo(Element parent)
    {
        Xml.add(parent, "registrationState", registrationState);
    }
}
