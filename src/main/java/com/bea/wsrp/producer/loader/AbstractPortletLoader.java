/*
 * Copies settings from a parsed portlet definition (an AbstractPortletType XML bean) onto a
 * PortletDescriptor. Subclasses call loadCommon, which fills the descriptor in a fixed sequence:
 * cache expiry, metadata, event handlers, look-and-feel dependencies, then async content. Event
 * loading turns each handler kind into an EventDescriptor through processEventMetadata, which also
 * registers the raw handler. That step casts the descriptor to BasePortletDescriptor, so callers
 * must pass that type. Every description and title is tagged with one locale string that is taken
 * from the JVM default when the class loads.
 */
package com.bea.wsrp.producer.loader;

import com.bea.netuix.xbeans.netuix.AbstractPortletType;
import com.bea.netuix.xbeans.netuix.FacesContentType;
import com.bea.netuix.xbeans.netuix.HandleCustomEventType;
import com.bea.netuix.xbeans.netuix.HandleEventType;
import com.bea.netuix.xbeans.netuix.HandleFacesEventType;
import com.bea.netuix.xbeans.netuix.HandleGenericEventType;
import com.bea.netuix.xbeans.netuix.HandlePageFlowEventType;
import com.bea.netuix.xbeans.netuix.HandlePortalEventType;
import com.bea.netuix.xbeans.netuix.HandleStrutsEventType;
import com.bea.netuix.xbeans.netuix.InvokePageFlowActionType;
import com.bea.netuix.xbeans.netuix.JavaPortletType;
import com.bea.netuix.xbeans.netuix.JspContentType;
import com.bea.netuix.xbeans.netuix.MetaType;
import com.bea.netuix.xbeans.netuix.PageflowContentType;
import com.bea.netuix.xbeans.netuix.PortletType;
import com.bea.netuix.xbeans.netuix.StrutsContentType;
import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.producer.descriptor.BasePortletDescriptor;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.util.XmlUtils;
import com.bea.xml.XmlObject;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.namespace.QName;

public abstract class AbstractPortletLoader implements PortletLoader
{

    private static final Debug debug = Debug.getInstance(AbstractPortletLoader.class);

    /**
     * Computed once during class initialization, so a later change to the default locale does not
     * affect descriptors built afterwards.
     */
    private static final String locale = XmlUtils.localeToXmlString(Locale.getDefault());

    /**
     * Each step writes its own descriptor fields, and loadEvents first clears handlers registered
     * earlier, so calling this again replaces handlers instead of adding duplicates.
     */
    protected void loadCommon(AbstractPortletType portlet, PortletDescriptor portletDescriptor)
    {
        loadCacheControl(portlet, portletDescriptor);
        loadMetadata(portlet, portletDescriptor);
        loadEvents(portlet, portletDescriptor);
        loadLafDependencies(portlet, portletDescriptor);
        loadAsyncContent(portlet, portletDescriptor);
    }

    private void loadCacheControl(AbstractPortletType portlet, PortletDescriptor portletDescriptor)
    {
        // Expiry is copied only when renderCacheable is both present and true; otherwise the
        // descriptor keeps whatever expiry it already had.
        if(portlet.isSetRenderCacheable() && portlet.getRenderCacheable())
        {
            if(portlet.isSetCacheExpires())
            {
                final BigInteger expires = portlet.getCacheExpires();
                // intValue keeps only the low-order 32 bits, so an expiry above Integer.MAX_VALUE
                // wraps instead of being clamped.
                portletDescriptor.setCacheExpires(expires.intValue());
            }
        }
    }

    private void loadMetadata(AbstractPortletType portlet, PortletDescriptor portletDescriptor)
    {
        // Sized to the number of meta elements; if two elements share a name, the later one
        // overwrites the earlier one at the put below.
        final HashMap<String, String[]> metadata = new HashMap<String, String[]>(portlet.getMetaArray().length);
        // Load the metadata
        for(MetaType metaType : portlet.getMetaArray())
        {
            final String name = metaType.getName();
            final String content = metaType.getContent();
            String [] values;
            if(metaType.isSetSeparator())
            {
                // The separator is used as a regular expression, and trailing empty strings are
                // dropped; for example, content "a,b,," with separator "," yields ["a", "b"].
                values = content.split(metaType.getSeparator());
            }
            else
            {
                // Without a separator, the whole content becomes a single value, even when it
                // contains commas.
                values = new String[1];
                values[0] = content;
            }
            metadata.put(name, values);
        }
        // The descriptor's metadata is replaced outright; a portlet with no meta elements gets an
        // empty map.
        portletDescriptor.setMetadata(metadata);
    }

    private void loadEvents(AbstractPortletType portlet, PortletDescriptor portletDescriptor)
    {
        // Clearing first keeps repeated loads from stacking handlers on the descriptor.
        portletDescriptor.clearEventHandlers();
        // Process HandleEvents
        HandleGenericEventType[] genericEvents = portlet.getHandleEventArray();
        for(HandleGenericEventType genericEvent : genericEvents)
        {
            // Generic handlers are keyed by their event attribute and typed "custom", the same as
            // custom and portal handlers below.
            QName eventName = new QName("urn:bea:wsrp:wlp:v2:events:name", genericEvent.getEvent());
            QName eventType = new QName("urn:bea:wsrp:wlp:v2:events:type", "custom");

            processEventMetadata(eventName, eventType, genericEvent, portletDescriptor);
        }

        // if it is a dotportlet and it's a pageflow portlet
        if(portlet instanceof PortletType)
        {
            PortletType dotPortlet = (PortletType) portlet;
            // Only the .portlet form exposes content, so the synthesized refresh handler is
            // limited to PortletType instances.
            XmlObject contentObj = dotPortlet.getContent().getAbstractPortletContent();
            // add a handleEvent for the refreshAction in the case of pageflow
            if(contentObj instanceof PageflowContentType)
            {
                PageflowContentType pageflowContent = (PageflowContentType) contentObj;
                if(null != pageflowContent.getRefreshAction())
                {
                    // The handler is added to a copy so the parsed definition is not modified; the
                    // copy is used only to build this handler.
                    final PortletType portletCopy = (PortletType) portlet.copy();
                    final HandleGenericEventType handleGenericEventType = portletCopy.addNewHandleEvent();
                    // The synthesized handler reacts to "wlp_pageflow_refresh" only when the
                    // portlet is displayed and the event comes from the same instance, and it
                    // invokes the configured refresh action.
                    handleGenericEventType.setEvent("wlp_pageflow_refresh");
                    handleGenericEventType.setOnlyIfDisplayed(true);
                    handleGenericEventType.setFromSelfInstanceOnly(true);

                    // construct the InvokeAction new element based on the refreshAction
                    final InvokePageFlowActionType handler = handleGenericEventType.addNewInvokePageFlowAction();
                    handler.setAction(pageflowContent.getRefreshAction());

                    final QName eventName = new QName("urn:bea:wsrp:wlp:v2:events:name",
                                                      handleGenericEventType.getEvent());
                    final QName eventType = new QName("urn:bea:wsrp:wlp:v2:events:type", "custom");

                    // This is registered before the declared custom, page flow, Struts, Faces and
                    // portal handlers, so it follows only the declared generic ones.
                    processEventMetadata(eventName, eventType, handleGenericEventType, portletDescriptor);
                }
            }
        }

        // Process HandleCustomEvents
        HandleCustomEventType[] customEvents = portlet.getHandleCustomEventArray();
        for(HandleCustomEventType customEvent : customEvents)
        {
            QName eventName = new QName("urn:bea:wsrp:wlp:v2:events:name", customEvent.getEvent());
            QName eventType = new QName("urn:bea:wsrp:wlp:v2:events:type", "custom");

            processEventMetadata(eventName, eventType, customEvent, portletDescriptor);
        }

        // Process HandlePageFlowEvents
        HandlePageFlowEventType[] pageFlowEvents = portlet.getHandlePageFlowEventArray();
        for(HandlePageFlowEventType pageFlowEvent : pageFlowEvents)
        {
            // Page flow and Struts handlers are named by their action instead of an event
            // attribute, and each gets its own type string.
            QName eventName = new QName("urn:bea:wsrp:wlp:v2:events:name", pageFlowEvent.getAction());
            QName eventType = new QName("urn:bea:wsrp:wlp:v2:events:type", "pageflow");

            processEventMetadata(eventName, eventType, pageFlowEvent, portletDescriptor);
        }

        // Process HandleStrutsEvents
        HandleStrutsEventType[] strutsEvents = portlet.getHandleStrutsEventArray();
        for(HandleStrutsEventType strutsEvent : strutsEvents)
        {
            QName eventName = new QName("urn:bea:wsrp:wlp:v2:events:name", strutsEvent.getAction());
            QName eventType = new QName("urn:bea:wsrp:wlp:v2:events:type", "struts");

            processEventMetadata(eventName, eventType, strutsEvent, portletDescriptor);
        }

        // Process HandleFacesEvents
        HandleFacesEventType[] facesEvents = portlet.getHandleFacesEventArray();
        for(HandleFacesEventType facesEvent : facesEvents)
        {
            // Faces handlers use eventName for the name part of the QName.
            QName eventName = new QName("urn:bea:wsrp:wlp:v2:events:name", facesEvent.getEventName());
            QName eventType = new QName("urn:bea:wsrp:wlp:v2:events:type", "faces");

            processEventMetadata(eventName, eventType, facesEvent, portletDescriptor);
        }

        // Process HandlePortalEvents
        HandlePortalEventType[] portalEvents = portlet.getHandlePortalEventArray();
        for(HandlePortalEventType portalEvent : portalEvents)
        {
            QName eventName = new QName("urn:bea:wsrp:wlp:v2:events:name", portalEvent.getEvent());
            QName eventType = new QName("urn:bea:wsrp:wlp:v2:events:type", "custom");

            processEventMetadata(eventName, eventType, portalEvent, portletDescriptor);
        }
    }

    /**
     * Builds one EventDescriptor per handler. The description is set only when present and is
     * tagged with the class-wide locale. The cast below throws ClassCastException if the
     * descriptor is not a BasePortletDescriptor.
     */
    private void processEventMetadata(QName eventName , QName eventType, HandleEventType event, PortletDescriptor portletDescriptor) {

        EventDescriptor eventDescriptor = new EventDescriptor();
        eventDescriptor.setEventName(eventName);
        eventDescriptor.setEventType(eventType);
        if(event.getDescription() != null) {
            PortletDescriptor.LocalizedString localizedString = new PortletDescriptor.LocalizedString(event.getDescription(), locale, null);
            eventDescriptor.setDescription(localizedString);
        }
        // framework specific properties
        transferFrameworkEventDescription(eventDescriptor, event);

        // WSRP descriptor properties
        ((BasePortletDescriptor)portletDescriptor).addEventDescriptor(eventDescriptor);
        ((BasePortletDescriptor)portletDescriptor).addEventHandler(event);
    }

    protected void setTitle(AbstractPortletType portlet, BasePortletDescriptor portletDescriptor)
    {
        // A missing title becomes an empty string, and that one LocalizedString instance is shared
        // by the title, display name and short title.
        final String title = portlet.getTitle() != null ? portlet.getTitle() : "";
        final PortletDescriptor.LocalizedString localizedString = new PortletDescriptor.LocalizedString(title, locale, null);
        portletDescriptor.setTitle(localizedString);
        portletDescriptor.setDisplayName(localizedString);
        portletDescriptor.setShortTitle(localizedString);
    }

    /**
     * Copies handler flags, and only the first element of each change-state, change-mode and fire
     * array. For example, with two changeWindowState children, only the first one's new state is
     * recorded.
     */
    private EventDescriptor transferFrameworkEventDescription(EventDescriptor eventDescriptor, HandleEventType handleEvent) {
        eventDescriptor.setEventLabel(handleEvent.getEventLabel());
        eventDescriptor.setFilterable(handleEvent.getFilterable());
        eventDescriptor.setOnlyIfDislayed(handleEvent.getOnlyIfDisplayed());
        eventDescriptor.setFromSelfInstanceOnly(handleEvent.getFromSelfInstanceOnly());
        if(handleEvent.getSourceDefinitionLabels() != null) {
            eventDescriptor.setSourceDefinitionLabels(handleEvent.getSourceDefinitionLabels());
        }
        if(handleEvent.isSetSourceDefinitionWildcard()) {
            eventDescriptor.setSourceDefinitionWildcard(handleEvent.getSourceDefinitionWildcard().toString());
        }
        // Portal handlers also record their event name as a portal event, in addition to the QName
        // set earlier.
        if(handleEvent instanceof HandlePortalEventType) {
            eventDescriptor.addPortalEvent(((HandlePortalEventType)handleEvent).getEvent());
        }
        if(handleEvent.getChangeWindowStateArray().length > 0) {
                eventDescriptor.addChangeWindowState(handleEvent.getChangeWindowStateArray(0).getNewState().toString());
        }
        if(handleEvent.getChangeWindowModeArray().length > 0) {
                eventDescriptor.addChangeWindowMode(handleEvent.getChangeWindowModeArray(0).getNewMode());
        }
        if(handleEvent.getActivatePageArray().length > 0) {
            eventDescriptor.setActivatePage(true);
        }
        if(handleEvent.getFireCustomEventArray().length > 0) {
            eventDescriptor.addFireCustomEvent(handleEvent.getFireCustomEventArray(0).getEvent());
        }
        if(handleEvent.getFireEventArray().length > 0) {
            eventDescriptor.addFireEvent(handleEvent.getFireEventArray(0).getEvent());
        }
        // Counts every action-invoking and event-firing child. Window state or mode changes and
        // page activation are not counted.
        final int count = handleEvent.getInvokePageFlowActionArray().length +
                handleEvent.getInvokeStrutsActionArray().length +
                handleEvent.getInvokeBackingFileMethodArray().length +
                handleEvent.getInvokeJavaPortletMethodArray().length +
                handleEvent.getInvokeFacesActionArray().length +
                handleEvent.getFireCustomEventArray().length +
                handleEvent.getFireEventArray().length;
        // A handler whose only child is activatePage gives a count of 0, so dispatchToRemote stays
        // unset; one invokePageFlowAction child gives 1 and sets it.
        if(count > 0) {
            eventDescriptor.setDispatchToRemote(true);
        }
        return eventDescriptor;
    }

    private void loadLafDependencies(AbstractPortletType portlet, PortletDescriptor portletDescriptor)
    {
        // The cache-dependencies flag is copied only together with the URI; without a URI neither
        // field is touched.
        if(portlet.isSetLafDependenciesUri())
        {
            // URI of the look-and-feel dependencies resource
            portletDescriptor.setLafDependenciesUri(portlet.getLafDependenciesUri());
            // whether render dependencies are cached
            portletDescriptor.setCacheDependencies(portlet.getCacheRenderDependencies());
        }

    }

    private void loadAsyncContent(AbstractPortletType portlet, PortletDescriptor portletDescriptor)
    {
        // Async content is copied only when the attribute is present, leaving the descriptor's
        // previous value otherwise.
        if(portlet.isSetAsyncContent())
        {
            final String asyncContent = portlet.getAsyncContent();
            portletDescriptor.setAsyncContent(asyncContent);
        }
    }

    /**
     * Returns true when the content element is page flow, Struts, JSP or Faces, or when the
     * portlet itself is a JavaPortletType; any other content type gives false.
     */
    protected static boolean isRemotable(PortletType portlet)
    {
        /* if it is a pageflow, struts, jsp, faces or java portlet */
        XmlObject contentObj = portlet.getContent().getAbstractPortletContent();
        return contentObj instanceof PageflowContentType || contentObj instanceof StrutsContentType ||
                contentObj instanceof JspContentType ||
                contentObj instanceof FacesContentType ||
                contentObj instanceof JspContentType || portlet instanceof JavaPortletType;
    }
}
