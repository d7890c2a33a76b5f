/*
 * Holds the registration handle assigned at registration and writes it as the registrationHandle
 * child of the given element.
 */
package com.bea.wsrp.bind.registration;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IMarshallable;

import org.w3c.dom.Element;

/**
 * registerResponse, a WSRP RegistrationContext: the new registration handle.
 */
public class RegisterResponse implements IMarshallable
{
    private String registrationHandle;

    public void setRegistrationHandle(String registrationHandle)
    {
        this.registrationHandle = registrationHandle;
    }

    public void writeTo(Element parent)
    {
        Dom.add(parent, "registrationHandle", registrationHandle);
    }
}
