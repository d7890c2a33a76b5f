package com.bea.wsrp.producer.registry.publish.uddi2;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.registry.PublishConnectInfo;
import com.bea.wsrp.registry.entries.RegistryEntry;
import com.bea.wsrp.registry.provider.uddi2.PortletRegistryService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.SaveException;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.Service;

/**
 * Handles generating and submitting the necessary classifications for storage in JAXR
 */
public class RegistryEntryPublisher extends AbstractPublisher
{
    private static final Debug debug = Debug.getInstance(RegistryEntryPublisher.class);

    /**
     * Returns an instance of this publisher
     */
    public static RegistryEntryPublisher getInstance()
    {
        // Each call builds a new publisher, so callers share no instance and no state through this
        // method.
        return new RegistryEntryPublisher();
    }

    /**
     * Private so that instances come only from getInstance().
     */
    private RegistryEntryPublisher()
    {
    }

    /**
     * Creates or updates a RegistryEntry according to the definition in the RegistryEntry
     *
     * @param ownerOrg      The organization to which the entry belongs
     * @param registryEntry The registry entry object to be used in creating/updating the entry
     * @param connectInfo Connection information needed for JAXR to access the publishing registry
     * @param servletContext context for the servlet doing the update
     *
     * @return the registry entry being created/updated
     *
     * @throws javax.xml.registry.JAXRException
     *          if there is a problem creating/updating the entry
     */
    public RegistryEntry createOrUpdateRegistryEntry(Organization ownerOrg,
                                                     RegistryEntry registryEntry,
                                                     PublishConnectInfo connectInfo,
                                                     ServletContext servletContext)
        throws JAXRException
    {
        // The life cycle manager is built from the connection details; the overload below does all
        // the work.
        BusinessLifeCycleManager lifeCycleManager = getBusinessLifeCycleManager(connectInfo, servletContext);
        return createOrUpdateRegistryEntry(ownerOrg, registryEntry, lifeCycleManager);
    }

    /**
     * Creates or updates a RegistryEntry according to the definition in the RegistryEntry
     *
     * @param ownerOrg      The organization to which the entry belongs
     * @param registryEntry The registry entry object to be used in creating/updating the entry
     * @param lifeCycleManager The life cycle manager needed by JAXR to access the registry
     *
     * @return the registry entry being created/updated
     *
     * @throws javax.xml.registry.JAXRException
     *          if there is a problem creating/updating the entry
     */
    public RegistryEntry createOrUpdateRegistryEntry(Organization ownerOrg,
                                                     RegistryEntry registryEntry,
                                                     BusinessLifeCycleManager lifeCycleManager)
        throws JAXRException
    {
        RegistryEntry curRegistryEntry;
        // The query manager comes from the same registry service as the life cycle manager, so the
        // lookup and the save go to one registry.
        BusinessQueryManager queryManager = lifeCycleManager.getRegistryService().getBusinessQueryManager();
        // Only the base classifications are used to search. Custom keywords are appended later and
        // only when saving, so edited keywords never stop an existing entry from being found.
        List<Classification> classifications = getBaseClassifications(registryEntry, lifeCycleManager, queryManager);
        // Copying the found service key onto registryEntry makes the save below target the
        // existing service instead of adding a second one with the same handle.
        if ((curRegistryEntry = findRegistryEntry(ownerOrg, registryEntry, classifications, queryManager)) == null)
        {
            // we don't have one with the key specified.  we'll need a new one.
            registryEntry.setServiceKey(null);
        }
        else
        {
            // keep the same service key
            registryEntry.setServiceKey(curRegistryEntry.getServiceKey());
        }
        // The key was copied onto registryEntry above, so a difference in service key alone cannot
        // make these unequal. A found entry that is equal is left untouched.
        boolean saveNew = (curRegistryEntry == null || !registryEntry.equals(curRegistryEntry));
        if (saveNew)
        {
            // add our custom classifications
            classifications.addAll(getCustomClassifications(registryEntry, lifeCycleManager, queryManager));
            Key serviceKey = saveRegistryEntry(ownerOrg, registryEntry, classifications,
                                                                lifeCycleManager, queryManager);
            // The key the registry returns replaces the one set above, which is null for a new
            // entry.
            registryEntry.setServiceKey(serviceKey);
            registryEntry.setBusinessKey(ownerOrg.getKey());
        }
        // The three messages match the three outcomes: nothing was found, the entry was found and
        // differed, or it was found and was equal.
        if (debug.ON)
        {
            if (curRegistryEntry == null)
            {
                // new
                debug.out("[NEW] Entity " + registryEntry.getHandle() + ". Key: "
                          + registryEntry.getServiceKey().getId());
            }
            else if (saveNew)
            {
                debug.out("[UPDATE] Entity " + registryEntry.getHandle() + ". Key: "
                          + registryEntry.getServiceKey().getId());
            }
            else
            {
                debug.out("[NOCHANGE] Entity " + registryEntry.getHandle() + ". Key: "
                          + registryEntry.getServiceKey().getId());
            }
        }
        // The caller's object is returned, now carrying the service key, plus the owner's business
        // key when it was saved.
        return registryEntry;
    }

    /**
     * Saves a RegistryEntry according to the definition in the RegistryEntry
     *
     * @param ownerOrg        The organization to which the entry belongs
     * @param registryEntry   The registry entry object to be used in creating/updating the entry
     * @param classifications classifications which will be applied to the service when it is saved
     * @param lifeCycleManager The life cycle manager needed by JAXR to access the registry
     * @param queryManager The query manager needed by JAXR to access the registry
     * @return the key for the saved entry
     *
     * @throws javax.xml.registry.JAXRException
     *          if there is a problem creating/updating the entry
     */
    public Key saveRegistryEntry(Organization ownerOrg,
                                 RegistryEntry registryEntry,
                                 List<Classification> classifications,
                                 BusinessLifeCycleManager lifeCycleManager,
                                 BusinessQueryManager queryManager)
        throws JAXRException
    {
        // This is checked only when assertions are enabled; otherwise a null title goes on to
        // saveService.
        assert registryEntry.getTitle() != null;
        // The use type is always the PORTLET service type, looked up by the entry's handle.
        Concept useType = getUseType(registryEntry.getHandle(), PortletRegistryService.ServiceType.PORTLET,
                                     lifeCycleManager, queryManager);
        // The service key is whatever the caller set: null, or the key of the entry already in the
        // registry.
        return saveService(registryEntry.getTitle(), registryEntry.getDescription(),
                           ownerOrg, registryEntry.getHandle(), useType, classifications,
                           registryEntry.getConceptName(), registryEntry.getServiceKey(), lifeCycleManager,
                           queryManager);
    }

    /**
     * Finds a UDDI entry which represents the portlet by querying the registry for
     * a portlet with a specific handle
     *
     * @param ownerOrg      The organization to which the entry belongs
     * @param registryEntry The registry entry object to be used in finding the entry
     * @param queryManager  The query manager needed by JAXR to access the registry
     *
     * @return The matching registry entry or null if not found
     */
    private RegistryEntry findRegistryEntry(Organization ownerOrg,
                                            RegistryEntry registryEntry,
                                            List<Classification> classifications,
                                            BusinessQueryManager queryManager)
        throws JAXRException
    {
        // With andAllKeys, a service must carry every classification in the list, not just any one
        // of them. sortByNameAsc fixes the order in which the loop below meets the candidates.
        Collection<String> findQualifiers = new ArrayList<String>();
        findQualifiers.add("sortByNameAsc");
        findQualifiers.add("caseSensitiveMatch");
        findQualifiers.add("andAllKeys");

        // A null owner is allowed here, and a null key is then passed on.
        Key ownerKey = ownerOrg == null ? null : ownerOrg.getKey();
        // find a service with the specified handle
        BulkResponse bulkResponse = queryManager.findServices(ownerKey, findQualifiers, null,
                                                              classifications, null);
        RegistryEntry curRegistryEntry = null;

        // Classifications can match more than one service, so only a candidate whose handle is
        // exactly equal is accepted. The first such candidate in name order wins.
        if (bulkResponse.getCollection().size() > 0)
        {
            Collection<Service> services = bulkResponse.getCollection();
            if (bulkResponse.getCollection().size() > 0)
            {
                for (Service s : services)
                {
                    // Each candidate is built as the same concrete class as registryEntry, so
                    // equals() in the caller compares like with like.
                    RegistryEntry entry = getInstance(registryEntry.getClass(), s,
                                                      queryManager.getRegistryService()
                                                          .getBusinessLifeCycleManager());
                    // only accept the service whose handle matches exactly
                    if (registryEntry.getHandle().equals(entry.getHandle()))
                    {
                        // we got one, time to stop
                        curRegistryEntry = entry;
                        break;
                    }
                }
            }
        }
        else
        {
            // An empty result with no reported exceptions means "not found" and gives null.
            // Otherwise the first reported exception is thrown.
            Collection<SaveException> exceptions = bulkResponse.getExceptions();
            if (exceptions != null)
            {
                SaveException se = exceptions.iterator().next();
                if (se != null)
                {
                    throw se;
                } // end if
            }
        }

        return curRegistryEntry;
    }

    /**
     * Gets a list of registry entry classifications which are common to all 
     * registry entries for this portal
     * 
     * @return a list of essential classifications
     */
    protected List<Classification> getBaseClassifications(RegistryEntry registryEntry,
                                                          BusinessLifeCycleManager lifeCycleManager,
                                                          BusinessQueryManager queryManager) throws JAXRException
    {
        // This list is mutable because createOrUpdateRegistryEntry appends the custom
        // classifications to it.
        List<Classification> classifications = new ArrayList<Classification>();
        ClassificationScheme classificationScheme = getWsrpServiceClassificationScheme(queryManager);
        // The entry type is stored as the value under the WSRP service type scheme.
        Classification classification
            = lifeCycleManager.createClassification(classificationScheme,
                                                    "WSRP Service Type", registryEntry.getEntryType());
        classification.addExternalLinks(classificationScheme.getExternalLinks());
        classifications.add(classification);

        // The producer reference is only added when the entry names a producer service key.
        if (registryEntry.getProducerServiceKey() != null)
        {
            // add producer classification
            ClassificationScheme producerRefScheme = getProducerRefClassificationScheme(queryManager);
            classification
                = lifeCycleManager.createClassification(producerRefScheme,
                                                        "WSRP Producer Service Reference", registryEntry.getProducerServiceKey().getId());
            classification.addExternalLinks(producerRefScheme.getExternalLinks());
            classifications.add(classification);
        }

         // The handle, stored under the entry's concept scheme, is what lets findRegistryEntry
         // pick out this particular entry.
         classification = lifeCycleManager.createClassification(getRegistryEntryClassificationScheme(registryEntry.getConceptName(),
                                                 queryManager),
                                         registryEntry.getEntryHandleName(), registryEntry.getHandle());

        classification.addExternalLinks(classification.getClassificationScheme().getExternalLinks());
        classifications.add(classification);

        return classifications;

    }

    /**
     * Gets the custom keyword classifications specified in the registry entry
     * @param registryEntry the registry entry definition
     *
     * @return the custom classifications
     */
    private List<Classification> getCustomClassifications(RegistryEntry registryEntry,
                                                          BusinessLifeCycleManager lifeCycleManager,
                                                          BusinessQueryManager queryManager) throws JAXRException
    {
        List<Classification> classifications = new ArrayList<Classification>();
        ClassificationScheme classificationScheme = getRegistryEntryClassificationScheme(registryEntry.getConceptName(),
                                                                                         queryManager);
        // Keyword values equal to the handle, ignoring case, are skipped because the base
        // classifications already hold the handle. Values are stored in lower case.
        Map<String, String[]> metadata = registryEntry.getKeywords();
        for (String name : metadata.keySet())
        {
            String values[] = metadata.get(name);
            for (String value:values)
            {
                if (!value.equalsIgnoreCase(registryEntry.getHandle()))
                {
                    Classification classification
                        = lifeCycleManager.createClassification(classificationScheme,
                                                                name, value.toLowerCase());
                    classification.addExternalLinks(classificationScheme.getExternalLinks());
                    classifications.add(classification);
                }
            }
        }
        // The set drops words repeated between the title and the description. Matching is
        // case-sensitive, so "Stock" and "stock" both stay.
        Set<String> tokens = new HashSet<String>();
        if (null != registryEntry.getTitle())
        {    
            // The split is on single spaces, so "Stock  Quotes" gives "Stock", "" and "Quotes".
            // The empty token is dropped below.
            String arr[] = registryEntry.getTitle().split(" ");
            for (String value : arr) {
                tokens.add(value);
            }
        }
        if (null != registryEntry.getDescription())
        {
            String arr[] = registryEntry.getDescription().split(" ");
            for (String value : arr) {
                tokens.add(value);
            }
        }
        for (String token : tokens) {
            // Empty tokens and the handle itself, ignoring case, never become keywords.
            if (token.length() > 0 && ! token.equalsIgnoreCase(registryEntry.getHandle())) {
                Classification classification
                    = lifeCycleManager.createClassification(classificationScheme,
                                                            "weblogic.portal.keyword.name",
                                                            token.toLowerCase());
                classification.addExternalLinks(classificationScheme.getExternalLinks());
                classifications.add(classification);
            }
        }
        return classifications;
    }

    /**
     * Deletes a RegistryEntry according to the definition in the RegistryEntry
     * This will only delete an entry found with the same handle
     *
     * @param ownerOrg      The organization which created the entry
     * @param registryEntry   The registry entry object to be used in deleting the entry
     * @param connectInfo Connection information needed to access the registry
     * @param servletContext The servlet context for servlet requesting the deletion
     *
     * @throws javax.xml.registry.JAXRException
     *          if there is a problem deleting the entry
     */
    public void deleteRegistryEntry(Organization ownerOrg,
                             RegistryEntry registryEntry,
                             PublishConnectInfo connectInfo,
                             ServletContext servletContext)
        throws JAXRException
    {
        BusinessLifeCycleManager lifeCycleManager = getBusinessLifeCycleManager(connectInfo, servletContext);
        // Here the query manager comes from the connection details, not from the life cycle
        // manager.
        BusinessQueryManager queryManager = getBusinessQueryManager(connectInfo);
        List<Classification> classifications = getBaseClassifications(registryEntry, lifeCycleManager, queryManager);
        RegistryEntry current = findRegistryEntry(ownerOrg, registryEntry, classifications, queryManager);
        // Nothing is deleted unless a service with exactly this handle is found for the owner.
        if (current != null)
        {
            // The key of the entry that was found is deleted, whatever key the caller's entry
            // carries.
            Key registryKey = current.getServiceKey();
            Collection<Key> keys = new ArrayList<Key>(1);
            keys.add(registryKey);
            lifeCycleManager.deleteServices(keys);
        }
    }
}
