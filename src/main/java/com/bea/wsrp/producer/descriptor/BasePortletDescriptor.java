/*
 * Carries the WSRP-facing description of one portlet and serializes it into a DOM offered-portlet
 * element through writeTo. The description covers localized titles and description, markup types
 * with their modes, window states and locales, session and URL flags, event handlers and event
 * descriptors, and render and async extension settings. Callers fill the descriptor through the
 * setters and add methods, and writeTo then reads the same fields, so values must be set before it
 * is called. getRegistryEntry builds a PortletEntry from the title, description and metadata on
 * first use and caches it. A lazily created map lets other code attach arbitrary control data by
 * name.
 */
package com.bea.wsrp.producer.descriptor;

import com.bea.netuix.xbeans.netuix.HandleEventType;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.loader.EventDescriptor;
import com.bea.wsrp.registry.entries.PortletEntry;
import com.bea.wsrp.registry.entries.RegistryEntry;
import com.bea.wsrp.util.DomUtils;
import com.bea.wsrp.util.P3PUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public abstract class BasePortletDescriptor extends BaseEntityDescriptor implements PortletDescriptor
{

   /**
    * The LinkedHashMap keeps markup types in the order they were added, which is the order writeTo
    * emits them.
    */
   protected BasePortletDescriptor()
   {
      eventHandlers = new ArrayList(5);
      eventDescriptors = new ArrayList(5);
      markupTypes = new LinkedHashMap(1);
   }

   /**
    * Chains to the no-argument constructor first, so the collections exist before the container
    * handle is stored.
    */
   protected BasePortletDescriptor(String containerHandle)
   {
      this();
      this.containerHandle = containerHandle;
   }

   /**
    * Builds the registry entry on the first call and stores it through the superclass setter, so
    * later changes to title or description do not reach it unless setRegistryEntry replaces it.
    * The name falls back to definitionLabel when no title is set, and the description falls back
    * to that name. For example, with no title, no description and label "news", the entry is
    * named, titled and described "news". Keywords come from the metadata map, not from the
    * keywords field.
    */
   public RegistryEntry getRegistryEntry()
   {
      if (super.getRegistryEntry() == null)
      {
         String name = getTitle() != null ? getTitle().getValue() : definitionLabel;
         PortletEntry portletEntry = new PortletEntry(name, getPortletHandle());
         portletEntry.setKeywords(getMetadata());
         portletEntry.setDescription(getDescription() != null ? getDescription().getValue() : name);
         portletEntry.setTitle(name);
         super.setRegistryEntry(portletEntry);
      }
      return super.getRegistryEntry();
   }

   public String getContainerHandle()
   {
      return containerHandle;
   }

   public void setContainerHandle(String containerHandle)
   {
      this.containerHandle = containerHandle;
   }

   /**
    * Clears the event descriptors as well as the handlers, so both lists are empty afterwards;
    * clearEventDescriptors clears only the descriptors.
    */
   public void clearEventHandlers()
   {
      eventDescriptors.clear();
      eventHandlers.clear();
   }

   public void addEventHandler(HandleEventType handler)
   {
      // The getter returns the backing list itself, so additions here and changes made by
      // getEventHandlers callers act on the same list.
      getEventHandlers().add(handler);
   }

   public List<HandleEventType> getEventHandlers()
   {
      return eventHandlers;
   }

   public void clearEventDescriptors()
   {
      eventDescriptors.clear();
   }

   public void addEventDescriptor(EventDescriptor descriptor)
   {
      getEventDescriptors().add(descriptor);
   }

   public List<EventDescriptor> getEventDescriptors()
   {
      return eventDescriptors;
   }

   public String getBackingFile()
   {
      return backingFile;
   }

   public void setBackingFile(String backingFile)
   {
      this.backingFile = backingFile;
   }

   public int getCacheExpires()
   {
      return cacheExpires;
   }

   public void setCacheExpires(int cacheExpires)
   {
      this.cacheExpires = cacheExpires;
   }

   public String getLafDependenciesUri()
   {
      return lafDependenciesUri;
   }

   public void setLafDependenciesUri(String lafDependenciesUri)
   {
      this.lafDependenciesUri = lafDependenciesUri;
   }

   public void setCacheDependencies(boolean cacheDependencies)
   {
      this.cacheDependencies = cacheDependencies;
   }

   public boolean isCacheDependencies()
   {
      return cacheDependencies;
   }

   public String getAsyncContent()
   {
      return asyncContent;
   }

   public void setAsyncContent(String asyncContent)
   {
      this.asyncContent = asyncContent;
   }

   public LocalizedString getDescription()
   {
      return description;
   }

   public void setDescription(LocalizedString description)
   {
      this.description = description;
   }

   public LocalizedString getTitle()
   {
      return title;
   }

   public void setTitle(LocalizedString title)
   {
      this.title = title;
   }

   public LocalizedString getDisplayName()
   {
      return displayName;
   }

   public void setDisplayName(LocalizedString displayName)
   {
      this.displayName = displayName;
   }

   public LocalizedString getShortTitle()
   {
      return shortTitle;
   }

   public void setShortTitle(LocalizedString shortTitle)
   {
      this.shortTitle = shortTitle;
   }

   public void addMarkupType(MarkupType markupType)
   {
      // Keys by MIME type, so adding a second markup type with the same MIME type replaces the
      // first, while the LinkedHashMap keeps that key at its original position.
      markupTypes.put(markupType.getMimeType(), markupType);
   }

   public Map<String, MarkupType> getMarkupTypes()
   {
      return markupTypes;
   }

   public String getGroupID()
   {
      return groupID;
   }

   public void setGroupID(String groupID)
   {
      this.groupID = groupID;
   }

   public LocalizedString getKeywords()
   {
      return keywords;
   }

   public void setKeywords(LocalizedString keywords)
   {
      this.keywords = keywords;
   }

   public boolean isUsesMethodGet()
   {
      return usesMethodGet;
   }

   public void setUsesMethodGet(boolean usesMethodGet)
   {
      this.usesMethodGet = usesMethodGet;
   }

   public boolean isDoesUrlTemplateProcessing()
   {
      return doesUrlTemplateProcessing;
   }

   public void setDoesUrlTemplateProcessing(boolean doesUrlTemplateProcessing)
   {
      this.doesUrlTemplateProcessing = doesUrlTemplateProcessing;
   }

   public boolean isTemplatesStoredInSession()
   {
      return templatesStoredInSession;
   }

   public void setTemplatesStoredInSession(boolean templatesStoredInSession)
   {
      this.templatesStoredInSession = templatesStoredInSession;
   }

   public boolean isUserContextStoredInSession()
   {
      return userContextStoredInSession;
   }

   public void setUserContextStoredInSession(boolean userContextStoredInSession)
   {
      this.userContextStoredInSession = userContextStoredInSession;
   }


   /**
    * The portletHandle within the producerOfferedPortlet is different from that in the PortletDescriptor
    */
   public void writeTo(Element parent, String elementName, String portletHandle)
   {
      // Appends one child named elementName to parent and fills it in a fixed order, so moving a
      // block changes element order in the output. A null portletHandle falls back to this
      // descriptor's own handle.
      Element _offeredPortlets = DomUtils.addChildElement(parent, elementName);
      DomUtils.addTextNode(DomUtils.addChildElement(_offeredPortlets, "portletHandle"),
					portletHandle == null ? getPortletHandle() : portletHandle);
      // Writes one markupTypes element per MIME type, holding its mimeType followed by every mode,
      // window state and locale as repeated elements, in that order.
      for (String mimeType : getMarkupTypes().keySet())
      {
          PortletDescriptor.MarkupType markupType = getMarkupTypes().get(mimeType);
          final Element _markupTypes = DomUtils.addChildElement(_offeredPortlets, "markupTypes");
          DomUtils.addTextNode(DomUtils.addChildElement(_markupTypes, "mimeType"), mimeType);
          for (Iterator<String> modeNames = markupType.getModeNames(); modeNames.hasNext();)
          {
              final String modeName = modeNames.next();
              DomUtils.addTextNode(DomUtils.addChildElement(_markupTypes, "modes"), modeName);
          }
          for (Iterator<String> stateNames = markupType.getWindowStates(); stateNames.hasNext();)
          {
              final String stateName = stateNames.next();
              DomUtils.addTextNode(DomUtils.addChildElement(_markupTypes, "windowStates"), stateName);
          }
          for (Iterator<String> locales = markupType.getLocales(); locales.hasNext();)
          {
              final String locale = locales.next();
              DomUtils.addTextNode(DomUtils.addChildElement(_markupTypes, "locales"), locale);
          }
      }

      // groupID is written unconditionally, while each localized text element below is written
      // only when its value is set, with its language passed to setLocalizedText.
      DomUtils.addTextNode(DomUtils.addChildElement(_offeredPortlets, "groupID"), getGroupID());
      if (getDescription() != null)
      {
        final Element description = DomUtils.addChildElement(_offeredPortlets, "description");
        DomUtils.setLocalizedText(description, getDescription().getLang(), getDescription().getValue());
      }
      if (getShortTitle() != null)
      {
         final Element shortTitle = DomUtils.addChildElement(_offeredPortlets, "shortTitle");
         DomUtils.setLocalizedText(shortTitle, getShortTitle().getLang(), getShortTitle().getValue());
      }
      if (getTitle() != null)
      {
         final Element title = DomUtils.addChildElement(_offeredPortlets, "title");
         DomUtils.setLocalizedText(title, getTitle().getLang(), getTitle().getValue());
      }
      if (getDisplayName() != null)
      {
         final Element displayName = DomUtils.addChildElement(_offeredPortlets, "displayName");
         DomUtils.setLocalizedText(displayName, getDisplayName().getLang(), getDisplayName().getValue());
      }
      if (getKeywords() != null)
      {
         final Element _keyword = DomUtils.addChildElement(_offeredPortlets, "keywords");
         DomUtils.setLocalizedText(_keyword, getKeywords().getLang(), getKeywords().getValue());
      }
      // userProfileItems are written only for a complex producer. Each required user property name
      // is converted to its WSRP P3P form before it is added, in the order the map iterates.
      final ProducerConfig producerConfig = ProducerConfig.getInstance();
      if(producerConfig.isComplexProducer())
      {
         Map<String, Map<String, String>> props = producerConfig.getRequiredUserProperties();
         for (Map.Entry<String, Map<String, String>> prop : props.entrySet())
         {
            String propName = prop.getKey();
            propName = P3PUtils.convertToWsrpP3PName(propName);
            DomUtils.addTextNode(DomUtils.addChildElement(_offeredPortlets, "userProfileItems"), propName);
         }
      }
      // The four boolean flags are always written, as the strings "true" or "false".
      DomUtils.addTextNode(DomUtils.addChildElement(_offeredPortlets, "usesMethodGet"),
            Boolean.toString(usesMethodGet));
      DomUtils.addTextNode(DomUtils.addChildElement(_offeredPortlets, "userContextStoredInSession"),
            Boolean.toString(userContextStoredInSession));
      DomUtils.addTextNode(DomUtils.addChildElement(_offeredPortlets, "templatesStoredInSession"),
            Boolean.toString(templatesStoredInSession));
      DomUtils.addTextNode(DomUtils.addChildElement(_offeredPortlets, "doesUrlTemplateProcessing"),
            Boolean.toString(doesUrlTemplateProcessing));

      // The handled-events extension is written only when event descriptors exist and
      // DomUtils.isV1(parent) holds. It sits in its own extensions element under the wlp-v1
      // prefix.
      if (eventDescriptors.size() > 0 && DomUtils.isV1(parent))
      {
         Element _handledEvents = DomUtils.addChildElement(
               DomUtils.addChildElement(_offeredPortlets, "extensions"),
               "handledEvents", "wlp-v1", "urn:bea:wsrp:ext:v1:types");
         for (EventDescriptor eventDescriptor : eventDescriptors)
         {
            Element _event = DomUtils.addChildElement(_handledEvents, "event");
            Element _eventName = DomUtils.addChildElement(_event, "eventName");
            // Each name is written as prefixed text, with the prefix declared on the element
            // itself. For example, an event name with namespace urn:a and local part foo becomes
            // xmlns:wlp-events="urn:a" with the text wlp-events:foo. The event type uses the same
            // scheme.
            _eventName.setAttribute(WLP_EVENT_PREFIX_ATTR, eventDescriptor.getEventName().getNamespaceURI());
            DomUtils.addTextNode(_eventName, WLP_EVENT_PREFIX + ':' + eventDescriptor.getEventName().getLocalPart());

            Element _eventType = DomUtils.addChildElement(_event, "eventType");
            _eventType.setAttribute(WLP_EVENT_PREFIX_ATTR, eventDescriptor.getEventType().getNamespaceURI());
            DomUtils.addTextNode(_eventType,  WLP_EVENT_PREFIX + ':' + eventDescriptor.getEventType().getLocalPart());
            if (eventDescriptor.getDescription() != null)
            {
               Element description = DomUtils.addChildElement(_event, "description");
               // The description carries xml:lang in the XML namespace, and its value child takes
               // the prefix and namespace of the offered-portlet element, not the extension
               // namespace.
               DomUtils.addAttribute(description, "http://www.w3.org/XML/1998/namespace", "xml", "lang",
                     eventDescriptor.getDescription().getLang());
               DomUtils.addTextNode(
                     DomUtils.addChildElement(description, "value",
                           _offeredPortlets.getPrefix(), _offeredPortlets.getNamespaceURI()),
                     eventDescriptor.getDescription().getValue());
            }
            Element handleEventDescription = DomUtils.addChildElement(_event, "handleEventDescription");
            // Optional attributes are added only when they carry something: the label when
            // non-empty, the boolean flags only when true, and the source settings only when
            // non-null.
            if (null != eventDescriptor.getEventLabel() && eventDescriptor.getEventLabel().length() > 0)
            {
               DomUtils.addAttribute(handleEventDescription, "eventLabel", eventDescriptor.getEventLabel());
            }
            if (eventDescriptor.isFilterable())
            {
               DomUtils.addAttribute(handleEventDescription, "filterable", eventDescriptor.isFilterable());
            }
            if (eventDescriptor.isOnlyIfDislayed())
            {
               DomUtils.addAttribute(handleEventDescription, "onlyIfDisplayed", eventDescriptor.isOnlyIfDislayed());
            }
            if (null != eventDescriptor.getSourceDefinitionLabels())
            {
               DomUtils.addAttribute(handleEventDescription, "sourceDefinitionLabels", eventDescriptor.getSourceDefinitionLabels());
            }
            if (eventDescriptor.isFromSelfInstanceOnly())
            {
               DomUtils.addAttribute(handleEventDescription, "fromSelfInstanceOnly", eventDescriptor.isFromSelfInstanceOnly());
            }
            if (null != eventDescriptor.getSourceDefinitionWildcard())
            {
               DomUtils.addAttribute(handleEventDescription, "sourceDefinitionWildcard", eventDescriptor.getSourceDefinitionWildcard());
            }
            // Each listed window state, mode and event becomes its own child element with the
            // value in an attribute; activatePage and dispatchToRemotePortlet are empty marker
            // elements.
            for (String windowState : eventDescriptor.getChangeWindowStates())
            {
               Element element = DomUtils.addChildElement(handleEventDescription, "changeWindowState");
               DomUtils.addAttribute(element, "newState", windowState);
            }
            for (String mode : eventDescriptor.getChangeWindowModes())
            {
               Element element = DomUtils.addChildElement(handleEventDescription, "changeWindowMode");
               DomUtils.addAttribute(element, "newMode", mode);
            }
            if (eventDescriptor.isActivatePage())
            {
               DomUtils.addChildElement(handleEventDescription, "activatePage");
            }
            for (String event : eventDescriptor.getFireCustomEvents())
            {
               Element element = DomUtils.addChildElement(handleEventDescription, "fireCustomEvent");
               DomUtils.addAttribute(element, "event", event);
            }
            for (String event : eventDescriptor.getFireEvents())
            {
               Element element = DomUtils.addChildElement(handleEventDescription, "fireEvent");
               DomUtils.addAttribute(element, "event", event);
            }
            if (eventDescriptor.isDispatchToRemote())
            {
               DomUtils.addChildElement(handleEventDescription, "dispatchToRemotePortlet");
            }
         }
      }
      // handle the lafDependenciesUri
    if (lafDependenciesUri != null)
      {
         // Reached only when lafDependenciesUri is set, so hasRenderDependencies is always written
         // as true. cacheRenderDependencies reflects cacheDependencies, which defaults to true.
         // Like the other extensions, this one gets a fresh extensions element rather than sharing
         // one.
         Element renderDependencies = DomUtils.addChildElement(
               DomUtils.addChildElement(_offeredPortlets, "extensions"),
					"renderDependenciesDescription", "wlp-v11", "urn:bea:wsrp:ext:v11:types");
         DomUtils.addAttribute(renderDependencies, "hasRenderDependencies", Boolean.toString(lafDependenciesUri != null));
         DomUtils.addAttribute(renderDependencies, "cacheRenderDependencies", Boolean.toString(cacheDependencies));
      }
      // The default "none" suppresses this extension; any other value is written as a named
      // stringProperty whose value child holds the asyncContent text.
      if (!asyncContent.equals("none"))
      {
         Element async = DomUtils.addChildElement(
               DomUtils.addChildElement(_offeredPortlets, "extensions"),
               "stringProperty", "wlp-v11", "urn:bea:wsrp:ext:v11:types");
         DomUtils.addAttribute(async, "name", "wlp:extensions:portlet:asyncContent");
         DomUtils.addTextNode(DomUtils.addChildElement(async, "value"), asyncContent);
      }
   }

   public void setControlData(String controlDataName, Object controlData)
   {
      // The map is created on the first set, so a descriptor without control data holds no map. A
      // second value under the same name replaces the first.
      if (controlDataMap == null)
      {
         controlDataMap = new HashMap<String, Object>();
      }
      controlDataMap.put(controlDataName, controlData);
   }

   /**
    * Returns null both when nothing was stored under the name and when no control data was ever
    * set.
    */
   public Object getControlData(String controlDataName)
   {
      Object controlData = null;
      if (controlDataMap != null)
      {
         controlData = controlDataMap.get(controlDataName);
      }
      return controlData;
   }

   private static final String WLP_EVENT_PREFIX = "wlp-events";
   private static final String XML_NS_PREFIX = "xmlns";
   /**
    * Builds the namespace declaration attribute name "xmlns:wlp-events", which binds the event
    * prefix in writeTo.
    */
   private static final String WLP_EVENT_PREFIX_ATTR = XML_NS_PREFIX + ':' + WLP_EVENT_PREFIX;

   private LocalizedString description;

   private LocalizedString title;

   private LocalizedString displayName;

   private LocalizedString shortTitle;

   private LocalizedString keywords;

   private String groupID;

   private boolean usesMethodGet;

   private boolean doesUrlTemplateProcessing;

   private boolean templatesStoredInSession;

   private boolean userContextStoredInSession;

   private Map<String, MarkupType> markupTypes;

   private String containerHandle = null;

   private List<HandleEventType> eventHandlers;

   private List<EventDescriptor> eventDescriptors;

   private String backingFile;

   /**
    * Defaults to 0; this class only stores it, and writeTo does not emit it.
    */
   private int cacheExpires = 0;

   private String lafDependenciesUri;

   private boolean cacheDependencies = true;

   /**
    * writeTo treats "none" as no async content and writes no extension for it.
    */
   private String asyncContent = "none";

   /**
    * Stays null until setControlData first runs.
    */
   private Map<String, Object> controlDataMap;
}
