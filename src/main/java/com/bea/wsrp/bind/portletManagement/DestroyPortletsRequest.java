/*
 * Reads the registration and user contexts through ContextRequest, then the portlet handles to
 * destroy.
 */
package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.Dom;

import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * destroyPortlets request: the registration context and the handles to destroy.
 */
public class DestroyPortletsRequest extends ContextRequest
{
    private final Set<String> handles;

    public DestroyPortletsRequest(Element body)
    {
        super(body);
        // The LinkedHashSet drops repeated handles and keeps first-seen order, so h1, h2, h1 gives
        // h1, h2.
        handles = new LinkedHashSet<String>(Dom.texts(body, "portletHandles"));
    }

    public Set<String> getHandles()
    {
        return handles;
    }
}
