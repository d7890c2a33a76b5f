/*
 * Base for request bindings. Its constructor reads the registrationContext and userContext
 * children of a body and leaves either field null when its child is absent. The static helpers do
 * this null-tolerant wrapping and are also used by subclasses; ExportPortletsRequest, for example,
 * builds each portlet context through portletContext.
 */
package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IRegistrationContextHolder;
import com.bea.wsrp.bind.IUserContextHolder;
import com.bea.wsrp.bind.PortletContext;
import com.bea.wsrp.bind.RegistrationContext;
import com.bea.wsrp.bind.UserContext;
import com.bea.wsrp.model.IMutableRegistrationContext;
import com.bea.wsrp.model.IPortletContext;
import com.bea.wsrp.model.markup.IUserContext;

import org.w3c.dom.Element;

/**
 * Base of the request bindings of this package, registration and service description: the
 * registrationContext and userContext children of a WSRP request body (null when absent).
 */
public abstract class ContextRequest implements IRegistrationContextHolder, IUserContextHolder
{
    private final IMutableRegistrationContext registrationContext;
    private final IUserContext userContext;

    protected ContextRequest(Element body)
    {
        registrationContext = registrationContext(Dom.child(body, "registrationContext"));
        // userContext is given the body and finds the child itself, whereas registrationContext is
        // handed a child that was already located.
        userContext = userContext(body);
    }

    public IMutableRegistrationContext getRegistrationContext()
    {
        return registrationContext;
    }

    public IUserContext getUserContext()
    {
        return userContext;
    }

    /** Reads a RegistrationContext element; null gives null. */
    public static IMutableRegistrationContext registrationContext(Element context)
    {
        return context == null ? null : new RegistrationContext(context);
    }

    /** Reads a PortletContext element; null gives null. */
    public static IPortletContext portletContext(Element context)
    {
        return context == null ? null : new PortletContext(context);
    }

    /** Reads the userContext child of a request body, or null. */
    public static IUserContext userContext(Element body)
    {
        Element context = Dom.child(body, "userContext");
        return context == null ? null : new UserContext(context);
    }
}
