/*
 * Parses a getServiceDescription request: the shared contexts come through ContextRequest, then
 * the texts of all portletHandles children are read.
 */
package com.bea.wsrp.bind.serviceDescription;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.portletManagement.ContextRequest;

import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * getServiceDescription request: registration context and, in v2, the portlet handles asked
 * about and the user context.
 */
public class GetServiceDescriptionRequest extends ContextRequest
{
    private final Set<String> portletHandles;

    public GetServiceDescriptionRequest(Element body)
    {
        super(body);
        // The LinkedHashSet drops repeated handles but keeps first-seen order, so a, b, a becomes
        // a, b.
        portletHandles = new LinkedHashSet<String>(Dom.texts(body, "portletHandles"));
    }

    /** The handles asked about; empty means all offered portlets. */
    public Set<String> getPortletHandles()
    {
        return portletHandles;
    }
}
