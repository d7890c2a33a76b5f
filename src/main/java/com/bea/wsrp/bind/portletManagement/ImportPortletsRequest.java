package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.Dom;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * importPortlets request (v2): the export context and the export data of each importPortlet,
 * keyed by its importID.
 */
public class ImportPortletsRequest extends ContextRequest
{
    private final byte[] importContext;
    private final Map<String, byte[]> importPortlets = new LinkedHashMap<String, byte[]>();

    public ImportPortletsRequest(Element body)
    {
        super(body);
        importContext = Dom.base64(Dom.text(body, "importContext"));
        for (Element e : Dom.children(body, "importPortlet"))
            importPortlets.put(Dom.text(e, "importID"), Dom.base64(Dom.text(e, "exportData")));
    }

    public byte[] getImportContext()
    {
        return importContext;
    }

    /** importID to exportData, in request order. */
    public Map<String, byte[]> getImportPortlets()
    {
        return importPortlets;
    }
}
