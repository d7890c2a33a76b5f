/*
 * Reads a clonePortlet body entirely through the PortletRequest constructor and adds no fields.
 */
package com.bea.wsrp.bind.portletManagement;

import org.w3c.dom.Element;

/**
 * clonePortlet request: registration, portlet and user contexts.
 */
public class ClonePortletRequest extends PortletRequest
{
    public ClonePortletRequest(Element body)
    {
        super(body);
    }
}
