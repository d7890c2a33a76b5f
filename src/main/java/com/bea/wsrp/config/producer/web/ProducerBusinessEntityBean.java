/*
 * Immutable holder of a business entity's name, description and discovery URL, set once in the
 * constructor and read through getters; any of them may be null, since none is checked.
 */
package com.bea.wsrp.config.producer.web;

/**
 * The business entity (UDDI organization) the producer is published under.
 */
public class ProducerBusinessEntityBean
{
   private final String name;
   private final String description;
   private final String discoveryUrl;

   public ProducerBusinessEntityBean(String name, String description, String discoveryUrl)
   {
      this.name = name;
      this.description = description;
      this.discoveryUrl = discoveryUrl;
   }

   public String getName()
   {
      return name;
   }

   public String getDescription()
   {
      return description;
   }

   public String getDiscoveryUrl()
   {
      return discoveryUrl;
   }
}
