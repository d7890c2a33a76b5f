package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.model.IPortletContext;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * exportPortlets request (v2): the contexts of the portlets to export and whether the export
 * must be by value.
 */
public class ExportPortletsRequest extends ContextRequest
{
    private final List<IPortletContext> portletContexts = new ArrayList<IPortletContext>();
    private final boolean exportByValueRequired;

    public ExportPortletsRequest(Element body)
    {
        super(body);
        for (Element e : Dom.children(body, "portletContext"))
            portletContexts.add(portletContext(e));
        String byValue = Dom.text(body, "exportByValueRequired");
        exportByValueRequired = "true".equals(byValue) || "1".equals(byValue);
    }

    public List<IPortletContext> getPortletContexts()
    {
        return portletContexts;
    }

    public boolean isExportByValueRequired()
    {
        return exportByValueRequired;
    }
}
