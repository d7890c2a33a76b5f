// Stand-in for the portal framework's parsed Struts content type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <strutsContent module=".." action=".."/>} element. */
public class StrutsContentType extends NetuixType
{
    StrutsContentType(Element e)
    {
        super(e);
    }

    public String getModule() { return attr("module"); }
    public String getAction() { return attr("action"); }
}
