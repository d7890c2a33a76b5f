/*
 * Base for management requests about one portlet. After ContextRequest parses the shared contexts,
 * the constructor reads the body's portletContext child through the inherited portletContext
 * method and keeps the result for getPortletContext.
 */
package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IPortletContextHolder;
import com.bea.wsrp.model.IPortletContext;

import org.w3c.dom.Element;

/**
 * Base of the management requests about one portlet: adds the portletContext of the body.
 */
public abstract class PortletRequest extends ContextRequest implements IPortletContextHolder
{
    private final IPortletContext portletContext;

    protected PortletRequest(Element body)
    {
        super(body);
        portletContext = portletContext(Dom.child(body, "portletContext"));
    }

    public IPortletContext getPortletContext()
    {
        return portletContext;
    }
}
