// Stand-in for the portal framework's parsed Faces content type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <facesContent contentUri="..">} element with an optional {@code <facesEvents>} child. */
public class FacesContentType extends NetuixType
{
    FacesContentType(Element e)
    {
        super(e);
    }

    public String getContentUri() { return attr("contentUri"); }
    public FacesEventsType getFacesEvents() { return child(FacesEventsType.class, "facesEvents"); }
}
