// Stand-in for the portal framework's parsed Faces event handler type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <handleFacesEvent eventName="..">} element. */
public class HandleFacesEventType extends HandleEventType
{
    HandleFacesEventType(Element e)
    {
        super(e);
    }

    public String getEventName() { return attr("eventName"); }
}
