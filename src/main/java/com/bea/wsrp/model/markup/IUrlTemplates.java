/*
 * Read-only access to the ten URL templates, a secure and a plain form of each of five kinds.
 */
package com.bea.wsrp.model.markup;

/**
 * WSRP URL templates the producer writes URLs with.
 */
public interface IUrlTemplates
{
   String getDefaultTemplate();

   String getSecureDefaultTemplate();

   String getBlockingActionTemplate();

   String getSecureBlockingActionTemplate();

   String getRenderTemplate();

   String getSecureRenderTemplate();

   String getResourceTemplate();

   String getSecureResourceTemplate();

   String getStandaloneTemplate();

   String getSecureStandaloneTemplate();
}
