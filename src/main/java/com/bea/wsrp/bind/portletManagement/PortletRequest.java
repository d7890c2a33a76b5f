package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IPortletContextHolder;
import com.bea.wsrp.model.IPortletContext;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Base of the management requests about one portlet: adds the portletContext and the
 * desiredLocales of the body.
 */
public abstract class PortletRequest extends ContextRequest implements IPortletContextHolder
{
    private final IPortletContext portletContext;
    private final List<String> desiredLocales;

    protected PortletRequest(Element body)
    {
        super(body);
        portletContext = portletContext(Dom.child(body, "portletContext"));
        desiredLocales = Dom.texts(body, "desiredLocales");
    }

    public IPortletContext getPortletContext()
    {
        return portletContext;
    }

    public List<String> getDesiredLocales()
    {
        return desiredLocales;
    }
}
