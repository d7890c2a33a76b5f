/*
 * Reads the registration data from the body's registrationData child when there is one, the v2
 * layout, or otherwise from the body itself as in v1. It also takes the body's user context
 * through ContextRequest.userContext.
 */
package com.bea.wsrp.bind.registration;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IUserContextHolder;
import com.bea.wsrp.bind.portletManagement.ContextRequest;
import com.bea.wsrp.model.markup.IUserContext;

import org.w3c.dom.Element;

/**
 * register request: the registration data (the v1 body itself, the v2 registrationData child)
 * and, in v2, the user context.
 */
public class RegisterRequest extends RegistrationData implements IUserContextHolder
{
    private final IUserContext userContext;

    public RegisterRequest(Element body)
    {
        super(Dom.child(body, "registrationData") != null ? Dom.child(body, "registrationData") : body);
        userContext = ContextRequest.userContext(body);
    }

    public IUserContext getUserContext()
    {
        return userContext;
    }
}
