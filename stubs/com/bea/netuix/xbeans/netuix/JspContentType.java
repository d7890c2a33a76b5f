// Stand-in for the portal framework's parsed JSP content type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <jspContent contentUri=".." backingFile=".." threadsafe=".."/>} element. */
public class JspContentType extends NetuixType
{
    JspContentType(Element e)
    {
        super(e);
    }

    public String getContentUri() { return attr("contentUri"); }
    public String getBackingFile() { return attr("backingFile"); }
    public boolean getThreadsafe() { return bool("threadsafe", true); }
}
