// Stand-in for the portal framework's parsed invoke-action event handler type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <invokePageFlowAction action=".."/>} element. */
public class InvokePageFlowActionType extends NetuixType
{
    InvokePageFlowActionType(Element e)
    {
        super(e);
    }

    public String getAction() { return attr("action"); }
    public void setAction(String action) { set("action", action); }
}
