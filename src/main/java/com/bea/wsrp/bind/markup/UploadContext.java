/*
 * Reads one uploadContext element into final fields: the MIME type, the decoded upload bytes and
 * the MIME attributes, grouped by name through InteractionParams.namedStrings.
 */
package com.bea.wsrp.bind.markup;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.model.markup.IUploadContext;

/**
 * A WSRP uploadContext: mime type, base64 upload data and MIME attributes.
 */
class UploadContext implements IUploadContext
{
   private final String mimeType;
   private final byte[] uploadData;
   private final Map<String, List<String>> mimeAttributes;

   UploadContext(Element upload)
   {
      mimeType = Dom.text(upload, "mimeType");
      byte[] data = Dom.base64(Dom.text(upload, "uploadData"));
      // Missing upload data becomes an empty array, so getUploadData never returns null.
      uploadData = data == null ? new byte[0] : data;
      mimeAttributes = InteractionParams.namedStrings(upload, "mimeAttributes");
   }

   public String getMimeType()
   {
      return mimeType;
   }

   public byte[] getUploadData()
   {
      return uploadData;
   }

   public Map<String, List<String>> getMimeAttributes()
   {
      return mimeAttributes;
   }
}
