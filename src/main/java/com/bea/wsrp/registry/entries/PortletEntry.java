/*
 * Fills in the three kind-specific strings that RegistryEntry declares abstract; its scheme name
 * is the one findPortletClassificationScheme looks up in the registry.
 */
package com.bea.wsrp.registry.entries;

/**
 * A portlet the producer offers, published under its portlet handle.
 */
public class PortletEntry extends RegistryEntry
{
   /** The name of the classification scheme holding these entries' handles and keywords. */
   public static final String CONCEPT_NAME = "uddi:oasis-open.org:wsrp:portlet_handle";

   public PortletEntry(String name, String handle)
   {
      super(name, handle);
   }

   public String getEntryType()
   {
      return "Portlet";
   }

   public String getConceptName()
   {
      return CONCEPT_NAME;
   }

   public String getEntryHandleName()
   {
      return "WSRP Portlet Handle";
   }
}
