/*
 * Fills in the three kind-specific strings that RegistryEntry declares abstract; the registry
 * service reads a page's handle back from the classification named by getEntryHandleName.
 */
package com.bea.wsrp.registry.entries;

/**
 * A page the producer offers, published under its page handle.
 */
public class PageEntry extends RegistryEntry
{
   /** The name of the classification scheme holding these entries' handles and keywords. */
   public static final String CONCEPT_NAME = "uddi:wsrp-producer:page_handle";

   public PageEntry(String name, String handle)
   {
      super(name, handle);
   }

   public String getEntryType()
   {
      return "Page";
   }

   public String getConceptName()
   {
      return CONCEPT_NAME;
   }

   public String getEntryHandleName()
   {
      return "WSRP Page Handle";
   }
}
