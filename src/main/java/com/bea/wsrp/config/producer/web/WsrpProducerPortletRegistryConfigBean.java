/*
 * Reads the producer's registry publishing settings from a DOM root element into final fields. The
 * constructor parses the root attributes, then the connection, business-entity and
 * producer-service children, and fills a PublishConnectInfo and two beans. The helpers attribute,
 * child and children treat a missing element as empty. Because of this, an absent section gives
 * null values instead of an exception. The getters only return what the constructor built, so the
 * bean does not change after construction.
 */
package com.bea.wsrp.config.producer.web;

import com.bea.p13n.entitlements.resource.P13nResource;
import com.bea.wsrp.registry.PublishConnectInfo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The producer's registry publishing configuration, read from the root element of
 * WEB-INF/wsrp-producer-registry.xml (element and attribute names are matched by local name):
 * <pre>
 * &lt;wsrp-producer-registry enabled="true" publish-sync-interval="60000"&gt;
 *   &lt;connection inquiry-url="..." publish-url="..." username="..." password="..."
 *               credential-alias="..." max-results="100"&gt;
 *     &lt;property name="scout.proxy.transportClass" value="..."/&gt;   (any JAXR connection property)
 *   &lt;/connection&gt;
 *   &lt;business-entity name="..." description="..." discovery-url="..."/&gt;
 *   &lt;producer-service name="..." description="..." wsdl-url="..."&gt;
 *     &lt;keyword&gt;...&lt;/keyword&gt;
 *   &lt;/producer-service&gt;
 * &lt;/wsrp-producer-registry&gt;
 * </pre>
 * Publishing is on unless enabled is "false"; the interval is in milliseconds, 0 (or absent) for
 * the default; the inquiry URL defaults to the publish URL.
 */
public class WsrpProducerPortletRegistryConfigBean
{
   private final boolean enabled;
   private final long publishSyncInterval;
   private final PublishConnectInfo connectInfo;
   private final ProducerBusinessEntityBean producerBusinessEntity;
   private final ProducerServiceBean producerService;

   public WsrpProducerPortletRegistryConfigBean(Element root)
   {
      // DOM getAttribute gives "" for an absent attribute, so only the exact, case-sensitive text
      // "false" turns publishing off; "False" or a missing attribute leaves it on.
      enabled = !"false".equals(root.getAttribute("enabled").trim());
      String interval = attribute(root, "publish-sync-interval");
      // A missing or blank attribute gives 0. Non-numeric text makes Long.parseLong throw
      // NumberFormatException, which ends construction.
      publishSyncInterval = interval == null ? 0L : Long.parseLong(interval);

      // When connection is absent, child returns null and every attribute read below gives null.
      Element connection = child(root, "connection");
      String publishUrl = attribute(connection, "publish-url");
      String inquiryUrl = attribute(connection, "inquiry-url");
      // The inquiry URL falls back to the publish URL. With only publish-url="P" set, both URLs
      // are P.
      connectInfo = new PublishConnectInfo(inquiryUrl == null ? publishUrl : inquiryUrl, publishUrl);
      connectInfo.setUsername(attribute(connection, "username"));
      connectInfo.setPassword(attribute(connection, "password"));
      connectInfo.setCredentialAlias(attribute(connection, "credential-alias"));
      String maxResults = attribute(connection, "max-results");
      // Max results is set only when the attribute is present, so otherwise PublishConnectInfo
      // keeps whatever value it already holds. A non-integer value throws NumberFormatException.
      if (maxResults != null)
         connectInfo.setMaxResults(Integer.parseInt(maxResults));
      // Property names and values are read untrimmed, and an absent one comes back as "".
      // Properties are applied in document order.
      for (Element property : children(connection, "property"))
         connectInfo.setProperty(property.getAttribute("name"), property.getAttribute("value"));

      // A missing business-entity still produces a bean, with all three values null.
      Element entity = child(root, "business-entity");
      producerBusinessEntity = new ProducerBusinessEntityBean(attribute(entity, "name"),
         attribute(entity, "description"), attribute(entity, "discovery-url"));

      Element service = child(root, "producer-service");
      List<String> keywords = new ArrayList<String>();
      // Keywords keep document order and are trimmed. An empty keyword element adds "".
      for (Element keyword : children(service, "keyword"))
         keywords.add(keyword.getTextContent().trim());
      producerService = new ProducerServiceBean(attribute(service, "name"), attribute(service, "description"),
         attribute(service, "wsdl-url"), keywords.toArray(new String[keywords.size()]));
   }

   public boolean getEnabled()
   {
      return enabled;
   }

   public long getPublishSyncInterval()
   {
      return publishSyncInterval;
   }

   public String getPublishUrl()
   {
      return connectInfo.getPublishUrl();
   }

   public PublishConnectInfo getConnectInfo()
   {
      return connectInfo;
   }

   public ProducerBusinessEntityBean getProducerBusinessEntity()
   {
      return producerBusinessEntity;
   }

   public ProducerServiceBean getProducerService()
   {
      return producerService;
   }

   /**
    * The resource under which the registry credential alias of this web application is kept.
    */
   public P13nResource getCredentialAliasP13nResource(String entAppName, String webAppName)
   {
      // Builds the resource only from the arguments and the fixed name "credentialAlias"; no field
      // of this bean is used.
      return new P13nResource(entAppName, webAppName, "credentialAlias");
   }

   /** The attribute's trimmed value, or null when absent or empty (or when the element is). */
   private static String attribute(Element element, String name)
   {
      // A null element is treated as having every attribute empty, which is how missing sections
      // turn into nulls.
      String value = element == null ? "" : element.getAttribute(name).trim();
      return value.length() == 0 ? null : value;
   }

   private static Element child(Element parent, String localName)
   {
      // Only the first matching child counts; later duplicates are ignored.
      List<Element> list = children(parent, localName);
      return list.isEmpty() ? null : list.get(0);
   }

   private static List<Element> children(Element parent, String localName)
   {
      List<Element> list = new ArrayList<Element>();
      if (parent == null)
         return list;
      // Walks direct children only, in document order, so matching elements nested deeper are not
      // found.
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      {
         // Uses the local name when the parser was namespace-aware, else the node name. A prefixed
         // name such as x:connection then fails to match.
         if (n instanceof Element && localName.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName()))
            list.add((Element) n);
      }
      return list;
   }
}
