/*
 * Builds this response on PropertyWrapperImpl, passing null to its constructor; the class adds no
 * behaviour of its own.
 */
package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.property.PropertyWrapperImpl;

/**
 * getPortletPropertiesResponse, a WSRP PropertyList: one "properties" element per property.
 */
public class GetPortletPropertiesResponse extends PropertyWrapperImpl
{
    public GetPortletPropertiesResponse()
    {
        super(null);
    }
}
