// Stand-in for the portal framework's parsed Struts event handler type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <handleStrutsEvent action="..">} element. */
public class HandleStrutsEventType extends HandleEventType
{
    HandleStrutsEventType(Element e)
    {
        super(e);
    }

    public String getAction() { return attr("action"); }
}
