/*
 * Publishes a WSRP producer into a UDDI version 2 registry as an Organization (business entity)
 * that holds a business service, and finds or deletes those records. Creating the service needs
 * the Organization, which findOrCreateBusinessEntity returns. findOrCreateProducerBusinessService
 * then looks for a service with the exact name under that organization, and only when none is
 * found builds a new one with service-type, keyword and metadata classifications and saves it
 * through the inherited saveService. Each public method asks for its query or life-cycle manager
 * afresh from the PublishConnectInfo it is given. All callers share one instance obtained from
 * getInstance.
 */
package com.bea.wsrp.producer.registry.publish.uddi2;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.registry.PublishConnectInfo;
import com.bea.wsrp.registry.entries.ProducerEntry;
import com.bea.wsrp.registry.provider.uddi2.PortletRegistryService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.ExternalLink;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.Service;

public class ProducerPublisher extends AbstractPublisher
{
    private static final Debug debug = Debug.getInstance(ProducerPublisher.class);

    private static final ProducerExceptionTextFormatter formatter =
        new ProducerExceptionTextFormatter();

    /**
     * A lazily created singleton. getInstance is synchronized, so concurrent first calls create
     * only one instance.
     */
    private static ProducerPublisher instance;

    private ProducerPublisher()
    {
    }

    public static synchronized ProducerPublisher getInstance()
    {
        if (instance == null)
        {
            instance = new ProducerPublisher();
        }
        return instance;
    }

    /**
     * Returns the same producerEntry with its service key set, copied either from an existing
     * service of that name under the organization or from a newly saved one. Throws JAXRException
     * if a needed scheme is missing or the save yields no key.
     */
    public ProducerEntry findOrCreateProducerBusinessService
    (
        Organization organization,
        ProducerEntry producerEntry,
        PublishConnectInfo connectInfo,
        ServletContext servletContext
    )
        throws JAXRException
    {
        // The query manager comes from the inherited getBusinessQueryManager. The life-cycle
        // manager comes from getBusinessLifeCycleManager, which attaches credentials when it can
        // find them.
        BusinessQueryManager queryManager = getBusinessQueryManager(connectInfo);
        BusinessLifeCycleManager lifeCycleManager = getBusinessLifeCycleManager(connectInfo, servletContext);

        // The lookup matches the exact, case-sensitive name, and only a single match counts as
        // found.
        ProducerEntry currentEntry = findProducerBusinessServiceByName
        (
            organization.getKey(),
            producerEntry.getName(),
            connectInfo
        );
        if (currentEntry == null)
        {
            if (debug.ON) debug.out("Did not find business service with name " +
                                    producerEntry.getName());

            // Queried directly rather than through the caching getter, so every creation looks the
            // scheme up again.
            ClassificationScheme classificationScheme =
                findWsrpServiceClassificationScheme(queryManager);
            if (classificationScheme == null)
            {
                throw new JAXRException(formatter.wsrpServiceClassificationNotFound());
            }
            // The first classification marks the service as a Producer in the WSRP service-type
            // scheme and copies that scheme's external links onto it.
            Classification classification = lifeCycleManager.createClassification
            (
                classificationScheme,
                "WSRP Service Type",
                "Producer"
            );
            classification.addExternalLinks(classificationScheme.getExternalLinks());

            List<Classification> classifications = new ArrayList<Classification>();
            classifications.add(classification);

            // Keywords map a classification name to its values, and each value becomes one entry
            // below.
            Map<String, String[]> metadata = producerEntry.getKeywords();

            // v1 classifications
            classificationScheme =
                    findWsrpV1ClassificationScheme(queryManager);
            if (classificationScheme == null)
            {
                throw new JAXRException(formatter.wsrpServiceClassificationNotFound());
            }

            // add keywords from the name, title, description as individual tokens
            Set<String> tokens = new HashSet<String>();
            if(null != producerEntry.getName())
            {
                // Splitting on a single space yields empty strings for doubled or leading spaces,
                // and the length check below skips them.
                String[] arr= producerEntry.getName().split(" ");
                for(String s : arr)
                {
                    tokens.add(s);
                }
            }
            if(null != producerEntry.getTitle())
            {
                String[] arr= producerEntry.getTitle().split(" ");
                for(String s : arr)
                {
                    tokens.add(s);
                }
            }
            if(null != producerEntry.getDescription())
            {
                String[] arr= producerEntry.getDescription().split(" ");
                for(String s : arr)
                {
                    tokens.add(s);
                }
            }

            for(String token : tokens)
            {
                if(token.length() > 0)
                {
                    // Each token becomes a classification under the fixed keyword name, with the
                    // lowercased token as its value.
                    classification = lifeCycleManager.createClassification
                    (
                        classificationScheme,
                        "weblogic.portal.keyword.name",
                        token.toLowerCase()
                    );
                    classification.addExternalLinks(classificationScheme.getExternalLinks());
                    classifications.add(classification);
                }
            }

            for (String name : metadata.keySet())
            {
                String values [] = metadata.get(name);
                for (String value : values)
                {
                    // Metadata entries use the map key as the classification name and the
                    // lowercased value. Unlike the tokens, empty values are not skipped.
                    classification = lifeCycleManager.createClassification
                    (
                        classificationScheme,
                        name,
                        value.toLowerCase()
                    );
                    classification.setExternalLinks(classificationScheme.getExternalLinks());
                    classifications.add(classification);
                }
            }


            // The use type comes from the inherited getUseType, based on the WSDL URL and the
            // PRODUCER service type. saveService puts it on the binding.
            Concept useType = getUseType(
                        producerEntry.getWsdlUrl(),
                        PortletRegistryService.ServiceType.PRODUCER,
                        lifeCycleManager,
                        queryManager);

            // The WSDL URL becomes the binding's access URI, and the null key lets the registry
            // assign one.
            Key serviceKey = saveService
                            (
                                producerEntry.getName(),
                                producerEntry.getDescription(),
                                organization,
                                producerEntry.getWsdlUrl(),
                                useType,
                                classifications,
                                "uddi:oasis-open.org:wsrp:service_type",
                                null, // Object key
                                lifeCycleManager,
                                queryManager
                              );

            // saveService returns null when the save failed and no SaveException was reported.
            if (serviceKey == null)
             {
                throw new JAXRException(formatter.failedToCreateServiceForUnknownReason
                                        (
                                           connectInfo.getInquiryUrl(),
                                           producerEntry.getName()
                                        ));
            }
            producerEntry.setServiceKey(serviceKey);
            if (debug.ON) debug.out("Created business service with name " +
                                    producerEntry.getName());
        }
        else
        {
            // Only the key is taken from the found service; the caller's other fields stay as
            // given.
            producerEntry.setServiceKey(currentEntry.getServiceKey());
            if (debug.ON) debug.out("Found business service with name " +
                                    producerEntry.getName());
        }
        return producerEntry;
    }

    /**
     * Builds a ProducerEntry only when exactly one service matches. With zero or several matches
     * it returns null, unless the response carries exceptions, in which case the first one is
     * thrown.
     */
    public ProducerEntry findProducerBusinessServiceByName
    (
        Key businessKey,
        String businessServiceName,
        PublishConnectInfo connectInfo
    )
        throws JAXRException
    {
        ProducerEntry producerEntry = null;

        BusinessQueryManager queryManager = getBusinessQueryManager(connectInfo);

        Collection<Key> orgKeys = new ArrayList<Key>(1);
        orgKeys.add(businessKey);

        Collection<String> namePatterns = new ArrayList<String>(1);
        namePatterns.add(businessServiceName);

        // sortByNameAsc orders the results, caseSensitiveMatch requires an exact case match, and
        // andAllKeys requires all search keys to match.
        Collection<String> findQualifiers = new ArrayList<String>();
        findQualifiers.add("sortByNameAsc");
        findQualifiers.add("caseSensitiveMatch");
        findQualifiers.add("andAllKeys");

        // The search is scoped to businessKey, so services with this name under other
        // organizations are not returned.
        BulkResponse bulkResponse = queryManager.findServices
        (
            businessKey,
            findQualifiers,
            namePatterns,
            null,
            null
        );

        Collection<Service> services = bulkResponse.getCollection();
        if (services.size() == 1)
        {
            Service service = services.iterator().next();
            // The entry is built from the service's own providing organization.
            Organization org = service.getProvidingOrganization();
            producerEntry = createPortletProducerEntry(org, service);

            if (debug.ON) debug.out("businessKey: " + producerEntry.getBusinessKey());
            if (debug.ON) debug.out("WSDL URL: " + producerEntry.getWsdlUrl());
            if (producerEntry == null)
            {
                if (debug.ON) debug.out("Service not found");
            }
            else
            {
                if (debug.ON) debug.out("Service found with key " +
                                        producerEntry.getBusinessKey());
            }

        }
        else if (bulkResponse.getExceptions() != null &&
                 bulkResponse.getExceptions().size() > 0)
        {
            throw (JAXRException) bulkResponse.getExceptions().iterator().next();
        }
        return producerEntry;
    }

    /**
     * Reuses the first organization the registry returns for the exact name, and creates a new one
     * only when none is found.
     */
    public Organization findOrCreateBusinessEntity
    (
        String name,
        String description,
        String discoveryUrl,
        PublishConnectInfo connectInfo,
        ServletContext servletContext
    )
        throws JAXRException
    {
        // The life-cycle manager is obtained before the lookup, so credential resolution happens
        // even when the organization already exists.
        BusinessLifeCycleManager lifeCycleManager = getBusinessLifeCycleManager(connectInfo, servletContext);
        BusinessQueryManager queryManager = getBusinessQueryManager(connectInfo);
        Organization organization = findBusinessEntityByNameInternal(name, queryManager);
        if (organization == null)
        {
            if (debug.ON) debug.out("Org with name [" + name + "] not found. Will " +
                                    "create one now");

            organization = createBusinessEntity
            (
                name,
                description,
                discoveryUrl,
                lifeCycleManager,
                connectInfo.getPublishUrl()
            );
            if (debug.ON) debug.out("Created an org with key [" +
                                    organization.getKey().getId() + "]");
        }
        else
        {
            if (debug.ON) debug.out("Found an org with key [" +
                                    organization.getKey().getId() + "]");

        }
        return organization;
    }

    public Organization findBusinessEntityByName
    (
        String name,
        PublishConnectInfo connectInfo
    )
        throws JAXRException
    {
        BusinessQueryManager queryManager = getBusinessQueryManager(connectInfo);
        return findBusinessEntityByNameInternal(name, queryManager);
    }

    /**
     * When several organizations match, the first in ascending name order wins; when none match,
     * the result is null.
     */
    private Organization findBusinessEntityByNameInternal
    (
        String name,
        BusinessQueryManager queryManager
    )
        throws JAXRException
    {
        Organization organization = null;

        Collection<String> namePatterns = new ArrayList<String>(1);
        namePatterns.add(name);

        Collection<String> findQualifiers = new ArrayList<String>();
        findQualifiers.add("sortByNameAsc");
        findQualifiers.add("caseSensitiveMatch");
        findQualifiers.add("andAllKeys");

        BulkResponse bulkResponse = queryManager.findOrganizations
        (
            findQualifiers,
            namePatterns,
            null,
            null,
            null,
            null
        );

        Collection<Organization> organizations = bulkResponse.getCollection();
        if (organizations.size() > 0)
        {
            organization = organizations.iterator().next();
        }
        return organization;
    }

    /**
     * Saves a new organization and sets the returned key on it. Throws JAXRException if the save
     * reports exceptions.
     */
    private Organization createBusinessEntity
    (
        String name,
        String description,
        String discoveryUrl,
        BusinessLifeCycleManager lifecycleManager,
        String publishUrl
    )
        throws JAXRException
    {
        Organization organization = lifecycleManager.createOrganization(name);

        // description
        if (description != null)
        {
            organization.setDescription(lifecycleManager.createInternationalString(description));
        }

        // discoveryUrl
        if (discoveryUrl != null)
        {
            // The link is typed discoveryURL and named http.
            ExternalLink externalLink = lifecycleManager.createExternalLink
            (
                discoveryUrl,
                "discoveryURL"
            );
            externalLink.setName(lifecycleManager.createInternationalString("http"));
            organization.addExternalLink(externalLink);
        }

        Collection<Organization> collection = new ArrayList<Organization>(1);
        collection.add(organization);

        BulkResponse bulkResponse = lifecycleManager.saveOrganizations(collection);

        Collection<Key> keys = bulkResponse.getCollection();
        // Exactly one returned key means the save succeeded.
        if (keys.size() == 1)
        {
            Key key = keys.iterator().next();
            organization.setKey(key);
        }
        else
        {
            // Only the first exception's message is reported, and a null cause gives an empty
            // reason. When there is neither one key nor an exceptions collection, the organization
            // is returned without a key.
            Collection<Throwable>  exceptions = bulkResponse.getExceptions();
            if (exceptions != null)
            {
                Iterator<Throwable> iterator = exceptions.iterator();
                Throwable firstCause = iterator.next();
                String reason = firstCause != null ? firstCause.getMessage() : "";
                throw new JAXRException(formatter.failedToCreateBusinessEntityUnknownReason
                (
                    publishUrl,
                    name,
                    reason
                ));
            }
        }
        return organization;
    }

    /**
     * Deletes the single service by key; the response from deleteServices is not inspected.
     */
    public void deleteBusinessService
    (
        Key producerServiceKey,
        PublishConnectInfo connectInfo,
        ServletContext servletContext
    )
        throws JAXRException
    {
        BusinessLifeCycleManager lifeCycleManager = getBusinessLifeCycleManager(connectInfo, servletContext);

        Collection<Key> keys = new ArrayList<Key>(1);
        keys.add(producerServiceKey);
        lifeCycleManager.deleteServices(keys);
    }

    /**
     * Deletes the single organization by key; the response from deleteOrganizations is likewise
     * not inspected.
     */
    public void deleteBusinessEntity
    (
        Key businessKey,
        PublishConnectInfo connectInfo,
        ServletContext servletContext
    )
        throws JAXRException
    {
        BusinessLifeCycleManager lifeCycleManager = getBusinessLifeCycleManager(connectInfo, servletContext);

        Collection<Key> keys = new ArrayList<Key>(1);
        keys.add(businessKey);
        lifeCycleManager.deleteOrganizations(keys);
    }
}
