/*
 * Reads the registration and user contexts through ContextRequest, then wraps each portletContext
 * child of the body, in document order.
 */
package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.model.IPortletContext;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * exportPortlets request (v2): the contexts of the portlets to export.
 */
public class ExportPortletsRequest extends ContextRequest
{
    private final List<IPortletContext> portletContexts = new ArrayList<IPortletContext>();

    public ExportPortletsRequest(Element body)
    {
        super(body);
        // Each child becomes its own entry, so duplicate contexts are kept.
        for (Element e : Dom.children(body, "portletContext"))
            portletContexts.add(portletContext(e));
    }

    public List<IPortletContext> getPortletContexts()
    {
        return portletContexts;
    }
}
