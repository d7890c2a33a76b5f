/*
 * Connects to a UDDI registry through JAXR and turns registry services back into registry entries.
 * A caller first gets a query manager from getBusinessQueryManager. The scheme and concept lookups
 * then search by exact, case-sensitive name and save any missing tModel through that connection's
 * life cycle manager, which depends on the credentials set there. getInstance and
 * createPortletProducerEntry fetch the full service and map its name, description, keys and
 * classifications onto the entry: the handle classification sets the handle, the producer
 * reference sets the producer key, and every other named classification becomes a keyword.
 */
package com.bea.wsrp.registry.provider.uddi2;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.registry.PublishConnectInfo;
import com.bea.wsrp.registry.entries.PortletEntry;
import com.bea.wsrp.registry.entries.ProducerEntry;
import com.bea.wsrp.registry.entries.RegistryEntry;

import java.net.PasswordAuthentication;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.Connection;
import javax.xml.registry.ConnectionFactory;
import javax.xml.registry.FindQualifier;
import javax.xml.registry.JAXRException;
import javax.xml.registry.LifeCycleManager;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.InternationalString;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.ServiceBinding;

/**
 * Access to a UDDI v2 registry through JAXR for publishing a WSRP producer and what it offers.
 * The tModels the publishing classifies with (the WSRP service type, the producer reference, the
 * v1 keywords and each entry kind's handle scheme) are looked up by name and created when the
 * registry does not have them yet.
 */
public class PortletRegistryService
{
   private static final Debug debug = Debug.getInstance(PortletRegistryService.class);

   /** The WSRP service type tModel: scheme of the "WSRP Service Type" classification and the concept services point to. */
   public static final String WSRP_SERVICE_TYPE = "uddi:oasis-open.org:wsrp:service_type";
   /** Scheme of the classification that ties a published entry to its producer's service key. */
   public static final String PRODUCER_REFERENCE = "uddi:oasis-open.org:wsrp:producer_reference";
   /** Scheme of the producer's keyword classifications. */
   public static final String WSRP_V1 = "uddi:oasis-open.org:wsrp:v1";

   private static final String SERVICE_TYPE_NAME = "WSRP Service Type";
   private static final String PRODUCER_REFERENCE_NAME = "WSRP Producer Service Reference";
   /**
    * Both qualifiers apply together, so a name that differs only in case does not match, and the
    * find-or-create helpers then create a new tModel.
    */
   private static final Collection<String> EXACT =
      Arrays.asList(FindQualifier.EXACT_NAME_MATCH, FindQualifier.CASE_SENSITIVE_MATCH);

   /**
    * Runs once when the class loads, so the property is in place before getBusinessQueryManager
    * calls ConnectionFactory.newInstance, which picks its implementation class from this system
    * property.
    */
   static
   {
      // The JAXR provider on the class path, unless the host names another.
      if (System.getProperty("javax.xml.registry.ConnectionFactoryClass") == null)
         System.setProperty("javax.xml.registry.ConnectionFactoryClass",
                            "org.apache.ws.scout.registry.ConnectionFactoryImpl");
   }

   /** What a published service is, and the UDDI use type of its access point. */
   public enum ServiceType
   {
      /**
       * The use type is the value getUseType puts on its concept, for example "wsdlDeployment" for
       * the producer.
       */
      PRODUCER("wsdlDeployment"),
      PORTLET("endPoint");

      private final String useType;

      ServiceType(String useType)
      {
         this.useType = useType;
      }

      public String getUseType()
      {
         return useType;
      }
   }

   /**
    * Opens a connection to the registry's inquiry URL and returns its query manager. When the
    * connect info has a user name and password, the connection carries them, so tModels missing
    * from the registry can be created through it.
    */
   public BusinessQueryManager getBusinessQueryManager(PublishConnectInfo connectInfo) throws JAXRException
   {
      // This is a fresh copy from the connect info, so the row limit and authentication method
      // added below stay local to this connection.
      Properties properties = connectInfo.getProperties();
      properties.setProperty("javax.xml.registry.uddi.maxRows", Integer.toString(connectInfo.getMaxResults()));
      // Both a user name and a password are needed; if either is missing, or only a credential
      // alias is set, the connection opens without credentials.
      boolean withCredentials = connectInfo.getUsername() != null && connectInfo.getPassword() != null;
      if (withCredentials)
         properties.setProperty("javax.xml.registry.security.authenticationMethod", "UDDI_GET_AUTHTOKEN");
      ConnectionFactory factory = ConnectionFactory.newInstance();
      factory.setProperties(properties);
      // Every call builds a new factory and connection from the current connect info.
      Connection connection = factory.createConnection();
      if (withCredentials)
         connection.setCredentials(Collections.singleton(
            new PasswordAuthentication(connectInfo.getUsername(), connectInfo.getPassword().toCharArray())));
      // The returned manager's registry service is also where the find-or-create helpers get their
      // life cycle manager.
      return connection.getRegistryService().getBusinessQueryManager();
   }

   protected ClassificationScheme findWsrpServiceClassificationScheme(BusinessQueryManager queryManager)
      throws JAXRException
   {
      return findOrCreateScheme(WSRP_SERVICE_TYPE, queryManager);
   }

   protected ClassificationScheme findProducerRefClassificationScheme(BusinessQueryManager queryManager)
      throws JAXRException
   {
      return findOrCreateScheme(PRODUCER_REFERENCE, queryManager);
   }

   protected ClassificationScheme findWsrpV1ClassificationScheme(BusinessQueryManager queryManager)
      throws JAXRException
   {
      return findOrCreateScheme(WSRP_V1, queryManager);
   }

   protected ClassificationScheme findPortletClassificationScheme(BusinessQueryManager queryManager)
      throws JAXRException
   {
      // This goes through getClassificationInternal, so an override there also changes the portlet
      // scheme lookup.
      return getClassificationInternal(PortletEntry.CONCEPT_NAME, queryManager);
   }

   /**
    * The classification scheme of one kind of registry entry, named by the entry's concept name.
    */
   protected ClassificationScheme getClassificationInternal(String entityType, BusinessQueryManager queryManager)
      throws JAXRException
   {
      return findOrCreateScheme(entityType, queryManager);
   }

   /**
    * Finds the tModel of that exact name as a concept, creating it when missing.
    */
   protected Concept findConceptByName(String name, BusinessQueryManager queryManager) throws JAXRException
   {
      // The trailing nulls leave classifications, external identifiers and links unconstrained;
      // when several concepts match, the first one returned is used.
      BulkResponse response = queryManager.findConcepts(EXACT, Collections.singleton(name), null, null, null);
      Collection<?> concepts = response.getCollection();
      if (concepts != null && !concepts.isEmpty())
         return (Concept) concepts.iterator().next();
      BusinessLifeCycleManager lifeCycleManager = queryManager.getRegistryService().getBusinessLifeCycleManager();
      // A root concept (it has no parent) whose name and value are both the looked-up name.
      Concept concept = lifeCycleManager.createConcept(null, name, name);
      // The registry key is copied onto the in-memory concept so callers can reference it at once;
      // a save error is thrown rather than returning a concept without a key.
      concept.setKey(savedKey(lifeCycleManager.saveConcepts(Collections.singleton(concept))));
      if (debug.ON) debug.out("Created concept " + name);
      return concept;
   }

   /**
    * The use type of a service binding whose access point is accessUri: a concept under the WSRP
    * service type scheme whose value is the type's use type.
    */
   protected Concept getUseType(String accessUri, ServiceType type, BusinessLifeCycleManager lifeCycleManager,
                                BusinessQueryManager queryManager) throws JAXRException
   {
      if (debug.ON) debug.out("Use type of " + accessUri + ": " + type.getUseType());
      // The concept is only created in memory and is not saved here; accessUri is used only for
      // the debug line, while the scheme lookup may save a missing scheme.
      return lifeCycleManager.createConcept(findWsrpServiceClassificationScheme(queryManager), "useType",
                                            type.getUseType());
   }

   /**
    * Builds the producer entry a registry service describes: its name, description, keys, WSDL URL
    * (the first binding's access URI) and keywords.
    */
   protected ProducerEntry createPortletProducerEntry(Organization organization, Service service)
      throws JAXRException
   {
      service = detailed(service);
      ProducerEntry entry = new ProducerEntry(text(service.getName()));
      // No life cycle manager is passed, so a producer reference classification is ignored and the
      // producer key stays null for producers.
      read(entry, service, null);
      if (organization != null)
         entry.setBusinessKey(organization.getKey());
      // Only the first binding counts; with no bindings the WSDL URL stays null.
      for (Object binding : service.getServiceBindings())
      {
         entry.setWsdlUrl(((ServiceBinding) binding).getAccessURI());
         break;
      }
      return entry;
   }

   /**
    * Builds an entry of the given class from a registry service: title and name from the service
    * name, handle, producer reference and keywords from its classifications.
    */
   protected RegistryEntry getInstance(Class<? extends RegistryEntry> type, Service service,
                                       BusinessLifeCycleManager lifeCycleManager) throws JAXRException
   {
      // ProducerEntry has only a one-argument constructor, so it cannot go through the reflective
      // path below.
      if (type == ProducerEntry.class)
         return createPortletProducerEntry(service.getProvidingOrganization(), service);
      service = detailed(service);
      RegistryEntry entry;
      try
      {
         // Needs a public (String, String) constructor, as BookEntry, PageEntry and PortletEntry
         // have. The handle starts null and is set by read when a handle classification is
         // present.
         entry = type.getConstructor(String.class, String.class).newInstance(text(service.getName()), null);
      }
      catch (Exception e)
      {
         // Any reflective failure, including an exception thrown by the constructor, surfaces as a
         // JAXRException.
         throw new JAXRException(e.getMessage(), e);
      }
      read(entry, service, lifeCycleManager);
      Organization organization = service.getProvidingOrganization();
      if (organization != null)
         entry.setBusinessKey(organization.getKey());
      return entry;
   }

   private void read(RegistryEntry entry, Service service, LifeCycleManager lifeCycleManager) throws JAXRException
   {
      entry.setTitle(text(service.getName()));
      entry.setDescription(text(service.getDescription()));
      entry.setServiceKey(service.getKey());
      for (Object o : service.getClassifications())
      {
         Classification classification = (Classification) o;
         // Classifications are told apart by name only; any name other than the handle, service
         // type or producer reference names becomes a keyword, and repeated names append their
         // values.
         String name = text(classification.getName());
         // Scout hands back the stored value only for classifications it marks external.
         if (classification instanceof org.apache.ws.scout.registry.infomodel.ClassificationImpl)
            ((org.apache.ws.scout.registry.infomodel.ClassificationImpl) classification).setExternal(true);
         String value = classification.getValue();
         // The service type classification is skipped, as are classifications that lack a name or
         // a value.
         if (name == null || value == null || SERVICE_TYPE_NAME.equals(name))
            continue;
         // The handle name depends on the entry kind, for example "WSRP Portlet Handle" for a
         // PortletEntry.
         if (name.equals(entry.getEntryHandleName()))
            entry.setHandle(value);
         else if (PRODUCER_REFERENCE_NAME.equals(name))
         {
            // Without a life cycle manager no key can be built, so the reference is dropped.
            if (lifeCycleManager != null)
               entry.setProducerServiceKey(lifeCycleManager.createKey(value));
         }
         else
            entry.addKeyword(name, value);
      }
   }

   /**
    * Services found by a query may carry only name and key; this fetches the full service.
    */
   private Service detailed(Service service)
   {
      try
      {
         // Looks the service up again by its key id; a failure at any step, including a missing
         // key, is logged and the given service is used as it is.
         Object full = service.getLifeCycleManager().getRegistryService().getBusinessQueryManager()
            .getRegistryObject(service.getKey().getId(), LifeCycleManager.SERVICE);
         // This check also covers a null result.
         if (full instanceof Service)
            return (Service) full;
      }
      catch (Exception e)
      {
         debug.out(e);
      }
      return service;
   }

   private ClassificationScheme findOrCreateScheme(String name, BusinessQueryManager queryManager)
      throws JAXRException
   {
      // Returns null when no scheme has this exact name, which triggers the creation below.
      ClassificationScheme scheme = queryManager.findClassificationSchemeByName(EXACT, name);
      if (scheme == null)
      {
         BusinessLifeCycleManager lifeCycleManager = queryManager.getRegistryService().getBusinessLifeCycleManager();
         // Name and description are both the looked-up name, so the next lookup by that name finds
         // it.
         scheme = lifeCycleManager.createClassificationScheme(name, name);
         scheme.setKey(savedKey(lifeCycleManager.saveClassificationSchemes(Collections.singleton(scheme))));
         if (debug.ON) debug.out("Created classification scheme " + name);
      }
      return scheme;
   }

   private static Key savedKey(BulkResponse response) throws JAXRException
   {
      // Any reported failure aborts with the first exception; the others are not thrown.
      Collection<?> exceptions = response.getExceptions();
      if (exceptions != null && !exceptions.isEmpty())
         throw (JAXRException) exceptions.iterator().next();
      // Each caller saves exactly one object, so the first key is that object's key.
      return (Key) response.getCollection().iterator().next();
   }

   private static String text(InternationalString string) throws JAXRException
   {
      // Null-safe, so a service or classification without a name or description gives null fields.
      return string == null ? null : string.getValue();
   }
}
