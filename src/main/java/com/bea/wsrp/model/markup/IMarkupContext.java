package com.bea.wsrp.model.markup;

/**
 * WSRP markupContext: the markup (string or binary) and its metadata.
 */
public interface IMarkupContext
{
   /** Where the markup travels: inline in the message, streamed locally, or as an attachment. */
   enum MarkupRef
   {
      inline, stream, attachment
   }

   void setMimeType(String mimeType);

   String getMimeType();

   void setItemString(String markup);

   String getItemString();

   void setItemBinary(byte[] markup);

   byte[] getItemBinary();

   void setLocale(String locale);

   String getLocale();

   void setRequiresRewriting(boolean requiresRewriting);

   boolean getRequiresRewriting();

   void setPreferredTitle(String title);

   String getPreferredTitle();

   void setMarkupRef(MarkupRef markupRef);

   MarkupRef getMarkupRef();

   /** The Content-ID of the attachment that holds the markup, referenced from the markupRef extension. */
   void setAttachmentId(String contentId);

   ICacheControl addCacheControl();

   ICacheControl getCacheControl();
}
