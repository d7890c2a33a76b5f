// Stand-in for the portal framework's parsed event handler type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import java.util.List;

import org.w3c.dom.Element;

/**
 * An event handler element: its attributes and its actions ({@code <changeWindowState
 * newState=".."/>}, {@code <changeWindowMode newMode=".."/>}, {@code <activatePage/>},
 * {@code <fireEvent event=".."/>}, {@code <fireCustomEvent event=".."/>},
 * {@code <invokePageFlowAction action=".."/>}, {@code <invokeStrutsAction/>},
 * {@code <invokeBackingFileMethod/>}, {@code <invokeJavaPortletMethod/>}, {@code <invokeFacesAction/>}).
 */
public class HandleEventType extends NetuixType
{
    HandleEventType(Element e)
    {
        super(e);
    }

    public String getDescription() { return attr("description"); }
    public String getEventLabel() { return attr("eventLabel"); }
    public boolean getFilterable() { return bool("filterable", true); }
    public boolean getOnlyIfDisplayed() { return bool("onlyIfDisplayed", false); }
    public void setOnlyIfDisplayed(boolean b) { set("onlyIfDisplayed", String.valueOf(b)); }
    public boolean getFromSelfInstanceOnly() { return bool("fromSelfInstanceOnly", false); }
    public void setFromSelfInstanceOnly(boolean b) { set("fromSelfInstanceOnly", String.valueOf(b)); }
    /** The space separated sourceDefinitionLabels, or null. */
    public List<String> getSourceDefinitionLabels() { return list("sourceDefinitionLabels"); }
    public boolean isSetSourceDefinitionWildcard() { return isSet("sourceDefinitionWildcard"); }
    /** "any", "none" or "self". */
    public String getSourceDefinitionWildcard() { return attr("sourceDefinitionWildcard"); }
    public ActionType[] getChangeWindowStateArray() { return array(ActionType.class, "changeWindowState"); }
    public ActionType getChangeWindowStateArray(int i) { return getChangeWindowStateArray()[i]; }
    public ActionType[] getChangeWindowModeArray() { return array(ActionType.class, "changeWindowMode"); }
    public ActionType getChangeWindowModeArray(int i) { return getChangeWindowModeArray()[i]; }
    public NetuixType[] getActivatePageArray() { return array(NetuixType.class, "activatePage"); }
    public ActionType[] getFireEventArray() { return array(ActionType.class, "fireEvent"); }
    public ActionType getFireEventArray(int i) { return getFireEventArray()[i]; }
    public ActionType[] getFireCustomEventArray() { return array(ActionType.class, "fireCustomEvent"); }
    public ActionType getFireCustomEventArray(int i) { return getFireCustomEventArray()[i]; }
    public InvokePageFlowActionType[] getInvokePageFlowActionArray() { return array(InvokePageFlowActionType.class, "invokePageFlowAction"); }
    public NetuixType[] getInvokeStrutsActionArray() { return array(NetuixType.class, "invokeStrutsAction"); }
    public NetuixType[] getInvokeBackingFileMethodArray() { return array(NetuixType.class, "invokeBackingFileMethod"); }
    public NetuixType[] getInvokeJavaPortletMethodArray() { return array(NetuixType.class, "invokeJavaPortletMethod"); }
    public NetuixType[] getInvokeFacesActionArray() { return array(NetuixType.class, "invokeFacesAction"); }

    public InvokePageFlowActionType addNewInvokePageFlowAction()
    {
        return addChild(InvokePageFlowActionType.class, "invokePageFlowAction");
    }

    /** A window state, window mode or fire-event action of a handler. */
    public static class ActionType extends NetuixType
    {
        ActionType(Element e)
        {
            super(e);
        }

        public String getNewState() { return attr("newState"); }
        public String getNewMode() { return attr("newMode"); }
        public String getEvent() { return attr("event"); }
    }
}
