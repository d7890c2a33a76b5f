/*
 * Collects the outcome of an import and writes it as importedPortlets elements followed by
 * importFailed entries. Each success goes into two parallel lists, importIds and contexts, and
 * addImportedPortlet always grows both together so writeTo can pair them by index. Failures are
 * gathered separately in a Failures and written after all successes.
 */
package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IBaseFailure;
import com.bea.wsrp.bind.IMarshallable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * importPortletsResponse (v2): an importedPortlets entry (import id and new portlet context) per
 * imported portlet and importFailed for the rest.
 */
public class ImportPortletsResponse implements IMarshallable
{
    /**
     * Index i here matches index i of contexts; only addImportedPortlet adds to either list.
     */
    private final List<String> importIds = new ArrayList<String>();
    private final List<PortletContextResponse> contexts = new ArrayList<PortletContextResponse>();
    private final Failures failures = new Failures();

    public void addImportedPortlet(String importId, String portletHandle, byte[] portletState)
    {
        PortletContextResponse context = new PortletContextResponse();
        context.setPortletHandle(portletHandle);
        context.setPortletState(portletState);
        importIds.add(importId);
        contexts.add(context);
    }

    public void addFailure(String importId, String reason, IBaseFailure.ErrorCode errorCode)
    {
        failures.add(importId, reason, errorCode);
    }

    public void writeTo(Element parent)
    {
        for (int i = 0; i < importIds.size(); i++)
        {
            Element imported = Dom.add(parent, "importedPortlets");
            Dom.add(imported, "importID", importIds.get(i));
            contexts.get(i).writeTo(Dom.add(imported, "newPortletContext"));
        }
        // Failures are written after every importedPortlets element, so successes always come
        // first in the output whatever order the add methods were called in.
        failures.writeV2(parent, "importFailed", "importID");
    }
}
