// Stand-in for the portal framework's parsed generic event handler type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <handleEvent event="..">} element. */
public class HandleGenericEventType extends HandleEventType
{
    HandleGenericEventType(Element e)
    {
        super(e);
    }

    public String getEvent() { return attr("event"); }
    public void setEvent(String event) { set("event", event); }
}
