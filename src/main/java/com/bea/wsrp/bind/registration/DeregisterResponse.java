/*
 * Writes nothing, so the response element that the caller creates goes out empty.
 */
package com.bea.wsrp.bind.registration;

import com.bea.wsrp.bind.IMarshallable;

import org.w3c.dom.Element;

/**
 * deregisterResponse (v1 ReturnAny, v2 Extensible): only optional extensions, so the empty
 * response element is the whole answer.
 */
public class DeregisterResponse implements IMarshallable
{
    public void writeTo(Element parent)
    {
        // the schema allows nothing but extensions, and this producer sends none
    }
}
