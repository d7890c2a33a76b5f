package com.bea.wsrp.bind.registration;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.bind.property.Xml;

import org.w3c.dom.Element;

/**
 * registerResponse, a WSRP RegistrationContext: the new registration handle and optional opaque
 * registration state.
 */
public class RegisterResponse implements IMarshallable
{
    private String registrationHandle;
    private byte[] registrationState;

    public String getRegistrationHandle()
    {
        return registrationHandle;
    }

    public void setRegistrationHandle(String registrationHandle)
    {
        this.registrationHandle = registrationHandle;
    }

    public void setRegistrationState(byte[] registrationState)
    {
        this.registrationState = registrationState;
    }

    public void writeTo(Element parent)
    {
        Dom.add(parent, "registrationHandle", registrationHandle);
        Xml.add(parent, "registrationState", registrationState);
    }
}
