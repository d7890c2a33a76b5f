/*
 * Keeps three parallel lists with one entry per failed id; they stay the same length because add
 * appends to all three together. Response classes add entries while processing and call writeV1 or
 * writeV2 when writing, and both walk the lists by index.
 */
package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.property.Xml;
import com.bea.wsrp.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Failure entries of a management response (handles or import ids, reason, error code), written
 * as v1 destroyFailed or v2 failedPortlets / importFailed elements.
 */
class Failures
{
    private final List<String> ids = new ArrayList<String>();
    private final List<String> reasons = new ArrayList<String>();
    private final List<String> codes = new ArrayList<String>();

    void add(String id, String reason, Object errorCode)
    {
        ids.add(id);
        reasons.add(reason);
        // A null error code is stored as OperationFailed; any other code is stored as its
        // toString.
        codes.add(errorCode == null ? "OperationFailed" : errorCode.toString());
    }

    /** v1 form: one element per id holding the id and a plain reason. */
    void writeV1(Element parent, String elementName, String idName)
    {
        for (int i = 0; i < ids.size(); i++)
        {
            Element failed = Dom.add(parent, elementName);
            Dom.add(failed, idName, ids.get(i));
            // The v1 form has no error code element, so a missing reason falls back to the code
            // text, such as OperationFailed.
            Dom.add(failed, "reason", reasons.get(i) == null ? codes.get(i) : reasons.get(i));
        }
    }

    /** v2 form: one element per id with the errorCode QName attribute and a localized reason. */
    void writeV2(Element parent, String elementName, String idName)
    {
        for (int i = 0; i < ids.size(); i++)
        {
            Element failed = Dom.add(parent, elementName);
            // The wsrp prefix is declared on each element so that the QName value in errorCode
            // resolves there.
            Xml.declare(failed, "wsrp", Constants.Namespaces.WSRP_V2_TYPES);
            failed.setAttributeNS(null, "errorCode", "wsrp:" + codes.get(i));
            Dom.add(failed, idName, ids.get(i));
            // In v2 a null reason is left out instead of replaced by the code, which the errorCode
            // attribute already carries.
            if (reasons.get(i) != null)
                Xml.addLocalized(failed, "reason", reasons.get(i), null);
        }
    }
}
