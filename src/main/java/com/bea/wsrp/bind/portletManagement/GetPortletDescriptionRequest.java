/*
 * Reads a getPortletDescription body entirely through PortletRequest and adds no fields of its
 * own.
 */
package com.bea.wsrp.bind.portletManagement;

import org.w3c.dom.Element;

/**
 * getPortletDescription request: registration, portlet and user contexts and desired locales.
 */
public class GetPortletDescriptionRequest extends PortletRequest
{
    public GetPortletDescriptionRequest(Element body)
    {
        super(body);
    }
}
