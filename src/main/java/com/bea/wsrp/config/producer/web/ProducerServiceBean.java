/*
 * Holds the business service the producer is published as, set once in the constructor;
 * WsrpProducerPortletRegistryConfigBean builds one from the producer-service element.
 */
package com.bea.wsrp.config.producer.web;

/**
 * The business service the producer is published as: its name, description, WSDL URL and
 * keywords.
 */
public class ProducerServiceBean
{
   private final String name;
   private final String description;
   private final String wsdlUrl;
   private final String[] keywords;

   public ProducerServiceBean(String name, String description, String wsdlUrl, String[] keywords)
   {
      this.name = name;
      this.description = description;
      this.wsdlUrl = wsdlUrl;
      this.keywords = keywords;
   }

   public String getName()
   {
      return name;
   }

   public String getDescription()
   {
      return description;
   }

   public String getWsdlUrl()
   {
      return wsdlUrl;
   }

   public String[] getKeywords()
   {
      // Returns a copy, so a caller that changes the returned array does not change this bean's
      // keywords.
      return keywords.clone();
   }
}
