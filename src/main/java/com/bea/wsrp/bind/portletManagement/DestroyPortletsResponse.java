/*
 * Collects the handles that could not be destroyed and writes them in the form matching the
 * parent's protocol version.
 */
package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IBaseFailure;
import com.bea.wsrp.bind.IMarshallable;

import org.w3c.dom.Element;

/**
 * destroyPortletsResponse: the handles that could not be destroyed (v1 destroyFailed, v2
 * failedPortlets).
 */
public class DestroyPortletsResponse implements IMarshallable
{
    private final Failures failures = new Failures();

    public void addFailure(String portletHandle, String reason, IBaseFailure.ErrorCode errorCode)
    {
        failures.add(portletHandle, reason, errorCode);
    }

    public void writeTo(Element parent)
    {
        // v1 writes one destroyFailed element per handle with a portletHandle child; v2 writes
        // failedPortlets elements with portletHandles children and an errorCode attribute.
        if (!Dom.isV2(parent))
            failures.writeV1(parent, "destroyFailed", "portletHandle");
        else
            failures.writeV2(parent, "failedPortlets", "portletHandles");
    }
}
