// Stand-in for the portal framework's parsed page-flow content type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <pageflowContent contentUri=".." action=".." refreshAction=".."/>} element. */
public class PageflowContentType extends NetuixType
{
    PageflowContentType(Element e)
    {
        super(e);
    }

    public String getContentUri() { return attr("contentUri"); }
    public String getAction() { return attr("action"); }
    public String getRefreshAction() { return attr("refreshAction"); }
}
