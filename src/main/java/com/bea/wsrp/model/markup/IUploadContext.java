/*
 * One uploaded item of an interaction: its mime type, raw bytes and a never-null map of MIME
 * attributes.
 */
package com.bea.wsrp.model.markup;

import java.util.List;
import java.util.Map;

/**
 * WSRP uploadContext: one uploaded item of an interaction.
 */
public interface IUploadContext
{
   String getMimeType();

   byte[] getUploadData();

   /** @return the MIME attributes (e.g. Content-Disposition) by name, never null */
   Map<String, List<String>> getMimeAttributes();
}
