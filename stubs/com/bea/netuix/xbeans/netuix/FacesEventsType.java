// Stand-in for the portal framework's parsed Faces event list type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <facesEvents>} element. */
public class FacesEventsType extends NetuixType
{
    FacesEventsType(Element e)
    {
        super(e);
    }

    public FacesEventType[] getFacesEventArray() { return array(FacesEventType.class, "facesEvent"); }
}
