/*
 * Parses a modifyRegistration request: the registration context comes through ContextRequest, and
 * the registrationData child is read as a RegistrationData.
 */
package com.bea.wsrp.bind.registration;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.portletManagement.ContextRequest;

import org.w3c.dom.Element;

/**
 * modifyRegistration request: the registration context and the new registration data.
 */
public class ModifyRegistrationRequest extends ContextRequest
{
    private final IRegistrationData registrationData;

    public ModifyRegistrationRequest(Element body)
    {
        super(body);
        Element data = Dom.child(body, "registrationData");
        // A missing registrationData element leaves the data null instead of failing.
        registrationData = data == null ? null : new RegistrationData(data);
    }

    public IRegistrationData getRegistrationData()
    {
        return registrationData;
    }
}
