/*
 * Keeps the connection settings for one registry, with the two URLs fixed at construction and the
 * rest settable afterwards. getProperties merges the extra properties with the URLs into a fresh
 * object on each call, so the registry service can add its own settings to the result without
 * touching the stored ones.
 */
package com.bea.wsrp.registry;

import java.util.Properties;

/**
 * How to reach a UDDI registry through JAXR: its inquiry and publish URLs, the credentials to
 * publish with (a credential alias, or a user name and password), the most rows a query returns,
 * and further JAXR connection properties (e.g. the provider's transport).
 */
public class PublishConnectInfo
{
   private final String inquiryUrl;
   private final String publishUrl;
   private String username;
   private String password;
   private String credentialAlias;
   /**
    * Passed on as the registry's row limit for queries; it is 100 unless changed.
    */
   private int maxResults = 100;
   private final Properties properties = new Properties();

   public PublishConnectInfo(String inquiryUrl, String publishUrl)
   {
      this.inquiryUrl = inquiryUrl;
      this.publishUrl = publishUrl;
   }

   public String getInquiryUrl()
   {
      return inquiryUrl;
   }

   public String getPublishUrl()
   {
      return publishUrl;
   }

   public String getUsername()
   {
      return username;
   }

   public void setUsername(String username)
   {
      this.username = username;
   }

   public String getPassword()
   {
      return password;
   }

   public void setPassword(String password)
   {
      this.password = password;
   }

   public String getCredentialAlias()
   {
      return credentialAlias;
   }

   public void setCredentialAlias(String credentialAlias)
   {
      this.credentialAlias = credentialAlias;
   }

   public int getMaxResults()
   {
      return maxResults;
   }

   public void setMaxResults(int maxResults)
   {
      this.maxResults = maxResults;
   }

   public void setProperty(String name, String value)
   {
      properties.setProperty(name, value);
   }

   /**
    * The JAXR connection properties: those set here, then the registry's query and life cycle
    * manager URLs.
    */
   public Properties getProperties()
   {
      // A new object each time, so callers may add properties to it freely.
      Properties all = new Properties();
      all.putAll(properties);
      // These are set after the copy, so the URLs win over any same-named property given to
      // setProperty; a null URL leaves such a property in place.
      if (inquiryUrl != null)
         all.setProperty("javax.xml.registry.queryManagerURL", inquiryUrl);
      if (publishUrl != null)
         all.setProperty("javax.xml.registry.lifeCycleManagerURL", publishUrl);
      return all;
   }
}
