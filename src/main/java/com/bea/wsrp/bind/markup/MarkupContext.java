/*
 * Collects the fields of a markup response through setters and serializes them into a parent
 * element in writeTo. Dom.isV2 on the parent decides between the WSRP 1.0 and 2.0 element names.
 * Fields are written in a fixed order, and only mimeType can be read back. addCacheControl hands
 * out a fresh cache control, which the caller fills in before writeTo runs.
 */
package com.bea.wsrp.bind.markup;

import java.util.Base64;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.model.markup.ICacheControl;
import com.bea.wsrp.model.markup.IMarkupContext;

/**
 * WSRP markupContext. Written as mimeType, markupString/markupBinary (v2 itemString/itemBinary),
 * locale, requiresUrlRewriting (v2 requiresRewriting), cacheControl and preferredTitle; the markup
 * reference, if set, goes in a markupRef extension (with href="cid:..." naming its attachment).
 */
class MarkupContext implements IMarkupContext, IMarshallable
{
   private String mimeType;
   private String itemString;
   private byte[] itemBinary;
   private String locale;
   private boolean requiresRewriting;
   private String preferredTitle;
   private MarkupRef markupRef;
   private String attachmentId;
   private CacheControl cacheControl;

   public void setMimeType(String mimeType)
   {
      this.mimeType = mimeType;
   }

   public String getMimeType()
   {
      return mimeType;
   }

   public void setItemString(String markup)
   {
      itemString = markup;
   }

   public void setItemBinary(byte[] markup)
   {
      itemBinary = markup;
   }

   public void setLocale(String locale)
   {
      this.locale = locale;
   }

   public void setRequiresRewriting(boolean requiresRewriting)
   {
      this.requiresRewriting = requiresRewriting;
   }

   public void setPreferredTitle(String title)
   {
      preferredTitle = title;
   }

   public void setMarkupRef(MarkupRef markupRef)
   {
      this.markupRef = markupRef;
   }

   public void setAttachmentId(String contentId)
   {
      attachmentId = contentId;
   }

   /**
    * Each call discards the previous CacheControl, so settings made on an object returned earlier
    * are not written.
    */
   public ICacheControl addCacheControl()
   {
      cacheControl = new CacheControl();
      return cacheControl;
   }

   public void writeTo(Element parent)
   {
      boolean v2 = Dom.isV2(parent);
      Dom.add(parent, "mimeType", mimeType);
      // Text markup wins: when both string and binary markup are set, only the string is written.
      // Binary markup is written Base64 encoded.
      if (itemString != null)
         Dom.add(parent, v2 ? "itemString" : "markupString", itemString);
      else if (itemBinary != null)
         Dom.add(parent, v2 ? "itemBinary" : "markupBinary", Base64.getEncoder().encodeToString(itemBinary));
      Dom.add(parent, "locale", locale);
      // The flag is written on every call, as "true" or "false", and is false when never set.
      Dom.add(parent, v2 ? "requiresRewriting" : "requiresUrlRewriting", String.valueOf(requiresRewriting));
      if (cacheControl != null)
         cacheControl.writeTo(Dom.add(parent, "cacheControl"));
      Dom.add(parent, "preferredTitle", preferredTitle);
      if (markupRef != null)
      {
         Element ref = Dom.addExtension(parent, "markupRef", markupRef.name());
         // The attachment id becomes an href only when a markup reference exists; setAttachmentId
         // alone writes nothing. An id of abc gives the attribute cid:abc.
         if (attachmentId != null)
            ref.setAttribute("href", "cid:" + attachmentId);
      }
   }
}
