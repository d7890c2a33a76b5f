/*
 * Collects the export context, the exported data keyed by handle, and the failures; writeTo emits
 * them in that order. Adding the same handle twice keeps the handle's first position in the
 * LinkedHashMap but stores the later data.
 */
package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IBaseFailure;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.bind.property.Xml;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * exportPortletsResponse (v2): the export context, an exportedPortlet per exported handle and
 * failedPortlets for the rest.
 */
public class ExportPortletsResponse implements IMarshallable
{
    private byte[] exportContext;
    private final Map<String, byte[]> exported = new LinkedHashMap<String, byte[]>();
    private final Failures failures = new Failures();

    public void setExportContext(byte[] exportContext)
    {
        this.exportContext = exportContext;
    }

    public void addExportedPortlet(String portletHandle, byte[] exportData)
    {
        exported.put(portletHandle, exportData);
    }

    public void addFailure(String portletHandle, String reason, IBaseFailure.ErrorCode errorCode)
    {
        failures.add(portletHandle, reason, errorCode);
    }

    public void writeTo(Element parent)
    {
        // exportContext is written on every call; an unset context becomes an empty byte array
        // rather than being left out.
        Xml.add(parent, "exportContext", exportContext == null ? new byte[0] : exportContext);
        for (Map.Entry<String, byte[]> e : exported.entrySet())
        {
            Element portlet = Dom.add(parent, "exportedPortlet");
            Dom.add(portlet, "portletHandle", e.getKey());
            Xml.add(portlet, "exportData", e.getValue() == null ? new byte[0] : e.getValue());
        }
        // Failures are always written in the v2 form, without checking the parent's version.
        failures.writeV2(parent, "failedPortlets", "portletHandles");
    }
}
