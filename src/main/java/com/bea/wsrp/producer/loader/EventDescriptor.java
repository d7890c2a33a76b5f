/*
 * Holds one event handler's settings as plain bean properties, set one by one and read back as
 * stored. Most fields are single values. The actions to take are kept in final lists that start
 * empty and grow through the add methods. Only the source labels are converted on the way in, to
 * one space-separated string.
 */
package com.bea.wsrp.producer.loader;

import com.bea.wsrp.producer.descriptor.PortletDescriptor;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * An event a portlet handles, with what the portal does when it arrives (change window state or
 * mode, activate the page, fire more events, pass it on to the remote portlet).
 */
public class EventDescriptor
{
    private QName eventName;
    private QName eventType;
    private PortletDescriptor.LocalizedString description;
    private String eventLabel;
    private boolean filterable;
    private boolean onlyIfDisplayed;
    private boolean fromSelfInstanceOnly;
    /**
     * Always stored already joined, whatever form setSourceDefinitionLabels was given.
     */
    private String sourceDefinitionLabels;
    private String sourceDefinitionWildcard;
    private boolean activatePage;
    private boolean dispatchToRemote;
    /**
     * The lists are final, so each descriptor keeps the same list objects for its whole life.
     */
    private final List<String> portalEvents = new ArrayList<String>(1);
    private final List<String> changeWindowStates = new ArrayList<String>(1);
    private final List<String> changeWindowModes = new ArrayList<String>(1);
    private final List<String> fireCustomEvents = new ArrayList<String>(1);
    private final List<String> fireEvents = new ArrayList<String>(1);

    public QName getEventName() { return eventName; }
    public void setEventName(QName eventName) { this.eventName = eventName; }

    public QName getEventType() { return eventType; }
    public void setEventType(QName eventType) { this.eventType = eventType; }

    public PortletDescriptor.LocalizedString getDescription() { return description; }
    public void setDescription(PortletDescriptor.LocalizedString description) { this.description = description; }

    public String getEventLabel() { return eventLabel; }
    public void setEventLabel(String eventLabel) { this.eventLabel = eventLabel; }

    public boolean isFilterable() { return filterable; }
    public void setFilterable(boolean filterable) { this.filterable = filterable; }

    public boolean isOnlyIfDislayed() { return onlyIfDisplayed; }
    public void setOnlyIfDislayed(boolean onlyIfDisplayed) { this.onlyIfDisplayed = onlyIfDisplayed; }

    public boolean isFromSelfInstanceOnly() { return fromSelfInstanceOnly; }
    public void setFromSelfInstanceOnly(boolean fromSelfInstanceOnly) { this.fromSelfInstanceOnly = fromSelfInstanceOnly; }

    /** Space-separated definition labels of the portlets whose events are handled. */
    public String getSourceDefinitionLabels() { return sourceDefinitionLabels; }

    /** Takes the labels as a string or as a list, which is joined with spaces. */
    public void setSourceDefinitionLabels(Object labels)
    {
        // A list such as ["a", "b"] becomes "a b", and an empty list becomes the empty string. A
        // space is added only once something is in the buffer, so ["", "b"] gives "b". Any other
        // object is kept by its toString, and null stays null.
        if (labels instanceof List)
        {
            StringBuilder buf = new StringBuilder();
            for (Object label : (List<?>) labels)
                buf.append(buf.length() > 0 ? " " : "").append(label);
            sourceDefinitionLabels = buf.toString();
        }
        else
            sourceDefinitionLabels = labels == null ? null : labels.toString();
    }

    public String getSourceDefinitionWildcard() { return sourceDefinitionWildcard; }
    public void setSourceDefinitionWildcard(String wildcard) { this.sourceDefinitionWildcard = wildcard; }

    public boolean isActivatePage() { return activatePage; }
    public void setActivatePage(boolean activatePage) { this.activatePage = activatePage; }

    public boolean isDispatchToRemote() { return dispatchToRemote; }
    public void setDispatchToRemote(boolean dispatchToRemote) { this.dispatchToRemote = dispatchToRemote; }

    public void addPortalEvent(String event) { portalEvents.add(event); }

    /**
     * The getters return the live lists, so adding through them changes this descriptor just as
     * the add methods do.
     */
    public List<String> getChangeWindowStates() { return changeWindowStates; }
    public void addChangeWindowState(String state) { changeWindowStates.add(state); }

    public List<String> getChangeWindowModes() { return changeWindowModes; }
    public void addChangeWindowMode(String mode) { changeWindowModes.add(mode); }

    public List<String> getFireCustomEvents() { return fireCustomEvents; }
    public void addFireCustomEvent(String event) { fireCustomEvents.add(event); }

    public List<String> getFireEvents() { return fireEvents; }
    public void addFireEvent(String event) { fireEvents.add(event); }
}
