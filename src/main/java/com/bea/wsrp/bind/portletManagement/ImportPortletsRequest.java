/*
 * Parses an importPortlets request body into a map from each importPortlet's importID to its
 * base64-decoded exportData, after ContextRequest has parsed the shared contexts.
 */
package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.Dom;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * importPortlets request (v2): the export data of each importPortlet, keyed by its importID.
 */
public class ImportPortletsRequest extends ContextRequest
{
    /**
     * The LinkedHashMap keeps request order; a repeated importID replaces the earlier entry's data
     * but keeps its first position.
     */
    private final Map<String, byte[]> importPortlets = new LinkedHashMap<String, byte[]>();

    public ImportPortletsRequest(Element body)
    {
        super(body);
        for (Element e : Dom.children(body, "importPortlet"))
            importPortlets.put(Dom.text(e, "importID"), Dom.base64(Dom.text(e, "exportData")));
    }

    /** importID to exportData, in request order. */
    public Map<String, byte[]> getImportPortlets()
    {
        return importPortlets;
    }
}
