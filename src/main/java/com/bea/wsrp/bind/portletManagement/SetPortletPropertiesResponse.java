/*
 * Response to setPortletProperties that writes only the portlet handle given to the constructor,
 * with no portlet state.
 */
package com.bea.wsrp.bind.portletManagement;

/**
 * setPortletPropertiesResponse: the context of the portlet whose properties were set.
 */
public class SetPortletPropertiesResponse extends PortletContextResponse
{
    public SetPortletPropertiesResponse(String portletHandle)
    {
        setPortletHandle(portletHandle);
    }
}
