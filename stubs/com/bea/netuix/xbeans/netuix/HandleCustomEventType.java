// Stand-in for the portal framework's parsed custom event handler type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <handleCustomEvent event="..">} element. */
public class HandleCustomEventType extends HandleEventType
{
    HandleCustomEventType(Element e)
    {
        super(e);
    }

    public String getEvent() { return attr("event"); }
}
