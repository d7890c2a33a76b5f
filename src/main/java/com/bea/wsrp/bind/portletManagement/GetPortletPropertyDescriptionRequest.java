/*
 * Reads a getPortletPropertyDescription body entirely through PortletRequest and adds no fields of
 * its own.
 */
package com.bea.wsrp.bind.portletManagement;

import org.w3c.dom.Element;

/**
 * getPortletPropertyDescription request: registration, portlet and user contexts and desired locales.
 */
public class GetPortletPropertyDescriptionRequest extends PortletRequest
{
    public GetPortletPropertyDescriptionRequest(Element body)
    {
        super(body);
    }
}
