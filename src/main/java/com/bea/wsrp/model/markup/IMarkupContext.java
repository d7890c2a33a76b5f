/*
 * Output side of a markup response, where the producer sets the markup as a string or as bytes
 * along with its metadata. MarkupRef chooses whether the markup goes inline, streamed or as an
 * attachment. For an attachment, the attachment ID gives the Content-ID that the markupRef
 * extension points to.
 */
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

   void setItemBinary(byte[] markup);

   void setLocale(String locale);

   void setRequiresRewriting(boolean requiresRewriting);

   void setPreferredTitle(String title);

   void setMarkupRef(MarkupRef markupRef);

   /** The Content-ID of the attachment that holds the markup, referenced from the markupRef extension. */
   void setAttachmentId(String contentId);

   ICacheControl addCacheControl();
}
