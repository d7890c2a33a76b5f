/*
 * Adds the WSDL URL to the shared entry fields; the registry service fills it from the access URI
 * of the first service binding.
 */
package com.bea.wsrp.registry.entries;

/**
 * The producer itself, published as a business service whose access point is its WSDL URL.
 */
public class ProducerEntry extends RegistryEntry
{
   private String wsdlUrl;

   public ProducerEntry(String name)
   {
      // The producer name also serves as its handle.
      super(name, name);
   }

   public String getWsdlUrl()
   {
      return wsdlUrl;
   }

   public void setWsdlUrl(String wsdlUrl)
   {
      this.wsdlUrl = wsdlUrl;
   }

   public String getEntryType()
   {
      return "Producer";
   }

   public String getConceptName()
   {
      // The same string as the service type scheme's name in the registry service.
      return "uddi:oasis-open.org:wsrp:service_type";
   }

   public String getEntryHandleName()
   {
      return "WSRP Producer Name";
   }
}
