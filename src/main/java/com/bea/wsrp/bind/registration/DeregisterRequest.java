/*
 * Parses a deregister request. A registration context found by ContextRequest is used as is;
 * otherwise the body itself is read as the registration context, which is the v1 layout.
 */
package com.bea.wsrp.bind.registration;

import com.bea.wsrp.bind.portletManagement.ContextRequest;
import com.bea.wsrp.model.IMutableRegistrationContext;

import org.w3c.dom.Element;

/**
 * deregister request: the registration context (the v1 body itself, the v2
 * registrationContext child).
 */
public class DeregisterRequest extends ContextRequest
{
    private final IMutableRegistrationContext context;

    public DeregisterRequest(Element body)
    {
        super(body);
        context = super.getRegistrationContext() != null ? super.getRegistrationContext()
            : registrationContext(body);
    }

    /**
     * Overridden so callers get the context chosen in the constructor, including one read from the
     * body itself.
     */
    @Override
    public IMutableRegistrationContext getRegistrationContext()
    {
        return context;
    }
}
