/*
 * Answers the producer's questions about one portlet's modes and window states by looking through
 * its markup types. Questions that name a mime type go through findMarkupType, and those that do
 * not use the first markup type in getMarkupTypes.
 */
package com.bea.wsrp.producer.descriptor;

/**
 * The descriptor of a portlet loaded from a .portlet file. Its handle is its definition label.
 * Mime types are matched case-insensitively and may be wildcards such as "text/*" or "*";
 * the default mime type is the first one added.
 */
public class DefaultPortletDescriptor extends BasePortletDescriptor
{
   public DefaultPortletDescriptor()
   {
   }

   public String getPortletHandle()
   {
      return getDefinitionLabel();
   }

   /**
    * The mode with this name from the first markup type that has data for it, or null.
    */
   public WindowMode getMode(String modeName)
   {
      // Markup types are tried in the order getMarkupTypes returns them, so the first type that
      // defines the mode wins even if a later one also does.
      for (MarkupType markupType : getMarkupTypes().values())
      {
         WindowMode mode = markupType.getMode(modeName);
         if (mode != null)
            return mode;
      }
      return null;
   }

   public boolean isModeSupported(String mimeType, String modeName)
   {
      MarkupType markupType = findMarkupType(mimeType);
      return markupType != null && markupType.isModeSupported(modeName);
   }

   public boolean isModeSupported(String modeName)
   {
      MarkupType markupType = getDefaultMarkupType();
      return markupType != null && markupType.isModeSupported(modeName);
   }

   public boolean isWindowStateSupported(String mimeType, String windowStateName)
   {
      MarkupType markupType = findMarkupType(mimeType);
      return markupType != null && markupType.isWindowStateSupported(windowStateName);
   }

   public boolean isWindowStateSupported(String windowStateName)
   {
      MarkupType markupType = getDefaultMarkupType();
      return markupType != null && markupType.isWindowStateSupported(windowStateName);
   }

   private MarkupType getDefaultMarkupType()
   {
      // Null when the portlet has no markup types, and both one-argument checks then return false.
      return getMarkupTypes().isEmpty() ? null : getMarkupTypes().values().iterator().next();
   }

   /**
    * The markup type for a requested mime type; parameters after ';' are ignored.
    */
   private MarkupType findMarkupType(String mimeType)
   {
      if (mimeType == null)
         return null;
      // For "Text/HTML; charset=UTF-8" the wanted type is "text/html".
      String wanted = mimeType.split(";")[0].trim().toLowerCase();
      boolean any = wanted.equals("*") || wanted.equals("*/*");
      String prefix = wanted.endsWith("/*") ? wanted.substring(0, wanted.length() - 1) : null;
      for (MarkupType markupType : getMarkupTypes().values())
      {
         String type = markupType.getMimeType().toLowerCase();
         // The first match is returned, so with "*" the result is the same markup type that
         // getDefaultMarkupType picks.
         if (any || type.equals(wanted) || (prefix != null && type.startsWith(prefix)))
            return markupType;
      }
      return null;
   }

   public String toString()
   {
      return "DefaultPortletDescriptor[" + getPortletHandle() + ", " + getPath() + ", " + getContainerHandle() + "]";
   }
}
