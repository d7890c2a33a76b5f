/*
 * Defines the read side of a producer portlet descriptor plus two nested value types.
 * LocalizedString pairs a text with its language and an optional resource name. MarkupType groups
 * the modes, window states and locales a portlet supports for one MIME type. BasePortletDescriptor
 * keys MarkupType instances by MIME type and walks their iterators when it serializes through
 * writeTo. The string constants are the standard WSRP window state and mode names.
 */
package com.bea.wsrp.producer.descriptor;

import com.bea.netuix.xbeans.netuix.HandleEventType;
import com.bea.wsrp.producer.loader.EventDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public interface PortletDescriptor extends EntityDescriptor
{

   class LocalizedString
   {

      /**
       * value and lang are checked only when Java assertions are enabled; resourceName may be
       * null.
       */
      public LocalizedString(String value, String lang, String resourceName)
      {
         assert value != null;
         assert lang != null;
         this.value = value;
         this.lang = lang;
         this.resourceName = resourceName;
      }

      public String getLang()
      {
         return lang;
      }

      public String getResourceName()
      {
         return resourceName;
      }

      public String getValue()
      {
         return value;
      }

      private String lang;

      private String resourceName;

      private String value;

   }

   class MarkupType
   {

      public MarkupType(String mimeType)
      {
         this.mimeType = mimeType;
         // Modes sit in a LinkedHashMap, so iteration follows insertion order and a repeated mode
         // name keeps a single entry. Window states and locales are lists and keep duplicates.
         this.modes = new LinkedHashMap(2);
         this.windowStates = new ArrayList(2);
         this.locales = new ArrayList(1);
      }

      public String getMimeType()
      {
         return mimeType;
      }

      public void addMode(String mode)
      {
         // Registers the mode with no WindowMode object, so isModeSupported reports the mode while
         // getMode returns null for it.
         modes.put(mode, null);
      }

      public void addMode(String mode, WindowMode modeObj)
      {
         modes.put(mode, modeObj);
      }

      public WindowMode getMode(String modeName)
      {
         // Returns null both for an unknown mode and for one added without a WindowMode, so
         // isModeSupported is the way to test presence.
         return modes.get(modeName);
      }

      public Iterator<String> getModeNames()
      {
         return modes.keySet().iterator();
      }

      public void addWindowState(String windowState)
      {
         windowStates.add(windowState);
      }

      public Iterator<String> getWindowStates()
      {
         return windowStates.iterator();
      }

      public void addLocale(String locale)
      {
         locales.add(locale);
      }

      public Iterator<String> getLocales()
      {
         return locales.iterator();
      }

      public boolean isWindowStateSupported(String name)
      {
         // Exact, case-sensitive string match against the states added so far.
         return windowStates.contains(name);
      }

      public boolean isModeSupported(String name)
      {
         return modes.containsKey(name);
      }

      private String mimeType;

      private Map<String, WindowMode> modes;

      private List<String> windowStates;

      private List<String> locales;

   }

   /**
    * Standard WSRP window state and mode names, each with the wsrp: prefix.
    */
   public static final String WSRP_NORMAL_STATE = "wsrp:normal";

   public static final String WSRP_MAXIMIZED_STATE = "wsrp:maximized";

   public static final String WSRP_MINIMIZED_STATE = "wsrp:minimized";

   public static final String WSRP_SOLO_STATE = "wsrp:solo";

   public static final String WSRP_VIEW_MODE = "wsrp:view";

   public static final String WSRP_EDIT_MODE = "wsrp:edit";

   public static final String WSRP_HELP_MODE = "wsrp:help";

   public static final String WSRP_PREVIEW_MODE = "wsrp:preview";

   LocalizedString getDescription();

   LocalizedString getTitle();

   LocalizedString getDisplayName();

   LocalizedString getShortTitle();

   LocalizedString getKeywords();

   boolean isUsesMethodGet();

   boolean isDoesUrlTemplateProcessing();

   boolean isTemplatesStoredInSession();

   boolean isUserContextStoredInSession();

   String getPortletHandle();

   String getContainerHandle();

   boolean isModeSupported(String mimeType, String modeName);

   boolean isModeSupported(String modeName);

   boolean isWindowStateSupported(String mimeType, String windowStateName);

   boolean isWindowStateSupported(String windowStateName);

   /**
    * In BasePortletDescriptor this also clears the event descriptors.
    */
   void clearEventHandlers();

	/** Returns the event handlers.
	 *  @return A list of HandleEventType objects.
	 */
	List<HandleEventType> getEventHandlers();

	/** Returns the event descriptors.
	 *  @return A list of EventDescriptor objects.
	 */
	List<EventDescriptor> getEventDescriptors();

   String getBackingFile();

   void setCacheExpires(int cacheExpires);

   int getCacheExpires();

   String getLafDependenciesUri();

   void setLafDependenciesUri(String lafDependenciesUri);

   void setCacheDependencies(boolean cacheDependencies);

   boolean isCacheDependencies();

   String getAsyncContent();

   void setAsyncContent(String asyncContent);

   /*
   * per portlet retrieve a map<mimetype, MarkUptype>
   */
   Map<String, MarkupType> getMarkupTypes();

   String getGroupID();

   /**
    * associate data to a portlet descriptor
    */
   void setControlData(String controlDataName, Object controlData);

   /**
    * In BasePortletDescriptor this returns null when nothing is stored under the name.
    */
   Object getControlData(String controlDataName);


   /**
    * BasePortletDescriptor appends an element named elementName under parent and uses
    * getPortletHandle when portletHandle is null.
    */
   void writeTo(Element parent, String elementName, String portletHandle);
}
