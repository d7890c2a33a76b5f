// Stand-in for the portal framework's parsed page-flow event handler type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <handlePageFlowEvent action="..">} element. */
public class HandlePageFlowEventType extends HandleEventType
{
    HandlePageFlowEventType(Element e)
    {
        super(e);
    }

    public String getAction() { return attr("action"); }
}
