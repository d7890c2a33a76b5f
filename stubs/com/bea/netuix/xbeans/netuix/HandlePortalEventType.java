// Stand-in for the portal framework's parsed portal event handler type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <handlePortalEvent event="..">} element. */
public class HandlePortalEventType extends HandleEventType
{
    HandlePortalEventType(Element e)
    {
        super(e);
    }

    public String getEvent() { return attr("event"); }
}
