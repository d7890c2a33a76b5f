/*
 * Holds a portlet handle and optional state, set through setters, and writes them as portletHandle
 * and portletState children of the given element.
 */
package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.bind.property.Xml;

import org.w3c.dom.Element;

/**
 * A response of the WSRP PortletContext type: a portlet handle and optional opaque portlet state.
 */
public class PortletContextResponse implements IMarshallable
{
    private String portletHandle;
    private byte[] portletState;

    public void setPortletHandle(String portletHandle)
    {
        this.portletHandle = portletHandle;
    }

    public void setPortletState(byte[] portletState)
    {
        this.portletState = portletState;
    }

    public void writeTo(Element parent)
    {
        Dom.add(parent, "portletHandle", portletHandle);
        // Xml.add appends nothing for null state, so portletState is optional; non-null bytes are
        // written base64-encoded.
        Xml.add(parent, "portletState", portletState);
    }
}
