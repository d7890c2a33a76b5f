/*
 * Reads the shared contexts through PortletRequest, then the list of requested property names.
 */
package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.Dom;

import java.util.List;

import org.w3c.dom.Element;

/**
 * getPortletProperties request: the contexts and the names of the properties asked for (none
 * means all).
 */
public class GetPortletPropertiesRequest extends PortletRequest
{
    private final List<String> names;

    public GetPortletPropertiesRequest(Element body)
    {
        super(body);
        names = Dom.texts(body, "names");
    }

    public List<String> getNames()
    {
        return names;
    }
}
