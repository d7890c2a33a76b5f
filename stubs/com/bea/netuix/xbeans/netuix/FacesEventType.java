// Stand-in for the portal framework's parsed Faces event mapping type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <facesEvent action=".." eventName=".."/>} element. */
public class FacesEventType extends NetuixType
{
    FacesEventType(Element e)
    {
        super(e);
    }

    public String getAction() { return attr("action"); }
    public String getEventName() { return attr("eventName"); }
}
