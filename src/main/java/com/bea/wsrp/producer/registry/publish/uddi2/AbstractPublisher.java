/*
 * Builds authenticated JAXR connections to a UDDI version 2 registry and saves WSRP services into
 * it, on top of the lookups inherited from PortletRegistryService. getBusinessLifeCycleManager
 * finds a username and password, first through a credential alias resolved under the kernel
 * identity and then from the plain username in the connect info, and opens a connection whose
 * life-cycle manager subclasses use for writes. saveService builds a Service with its
 * classifications, one binding, a use-type classification and a specification link, saves it, and
 * returns the new key or throws the first save error. The scheme getters keep registry lookups in
 * instance fields so that a scheme, once found, is not queried again.
 */
package com.bea.wsrp.producer.registry.publish.uddi2;

import com.bea.p13n.descriptor.module.ConfigModuleFactory;
import com.bea.p13n.entitlements.resource.P13nResource;
import com.bea.p13n.entitlements.service.P13nContextHandler;
import com.bea.p13n.management.ApplicationHelper;
import com.bea.p13n.security.CredentialItem;
import com.bea.p13n.security.Credentials;
import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.config.producer.web.WsrpProducerPortletRegistryConfigBean;
import com.bea.wsrp.producer.i18n.ProducerLogger;
import com.bea.wsrp.registry.PublishConnectInfo;
import com.bea.wsrp.registry.provider.uddi2.PortletRegistryService;

import java.net.PasswordAuthentication;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.login.CredentialNotFoundException;
import javax.servlet.ServletContext;
import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.Connection;
import javax.xml.registry.ConnectionFactory;
import javax.xml.registry.JAXRException;
import javax.xml.registry.RegistryService;
import javax.xml.registry.SaveException;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.ServiceBinding;
import javax.xml.registry.infomodel.SpecificationLink;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

public abstract class AbstractPublisher extends PortletRegistryService
{
    private static final Debug debug = Debug.getInstance(AbstractPublisher.class);

    /**
     * Lazily filled caches for the three fixed schemes. Null means not yet found, so a lookup that
     * returns null is repeated on the next call.
     */
    private ClassificationScheme wsrpServiceClassificationScheme;
    private ClassificationScheme producerRefClassificationScheme;
    private ClassificationScheme portletClassificationScheme;

    /**
     * Scheme cache keyed by the entityType string. A null lookup result is stored too, but because
     * get then returns null the lookup runs again next time.
     */
    private Map<String, ClassificationScheme> registryEntryClassifications = new HashMap<String, ClassificationScheme>();

    /**
     * Static, so the kernel identity is fetched once and shared by every publisher instance;
     * getKernelSubject sets it on first use.
     */
    private static AuthenticatedSubject authSubject = null;

    protected AbstractPublisher()
    {
    }

    /**
     * Credentials are resolved in priority order: a credential alias, if set, goes through the
     * alias credential store; if that gives no username, the connect info's own username and
     * password are used. Credentials are attached only when both a username and a password are
     * known; otherwise the connection is opened without them.
     */
    public BusinessLifeCycleManager getBusinessLifeCycleManager(PublishConnectInfo connectInfo, ServletContext servletContext) throws JAXRException
    {
        String username = null;
        char [] password = null;

        if (connectInfo.getCredentialAlias() != null)
        {
            // The alias credential lookup runs as the kernel subject, not as the calling user.
            AuthenticatedSubject authSubject = getKernelSubject();
            // Empty name and value arrays give a context handler that carries no attributes.
            String[] names = new String[0];
            Object[] values = new Object[0];
            P13nContextHandler contextHandler = new P13nContextHandler(names, values);
    
            String entappName = ApplicationHelper.getNonVersionedAppName();
            String webappName = ApplicationHelper.getWebAppName(servletContext);
            
            WsrpProducerPortletRegistryConfigBean descriptor = 
              (WsrpProducerPortletRegistryConfigBean) ConfigModuleFactory.getDescriptorBean(
                                                                       servletContext,
                                                                       WsrpProducerPortletRegistryConfigBean.class);
            // The resource scopes the alias to this enterprise application, named without its
            // version, and to this web application.
            P13nResource resource = descriptor.getCredentialAliasP13nResource(entappName, webappName);
    
            try
            {
                CredentialItem credentialItem = 
                    Credentials.getAliasResourceCredential(authSubject, resource, connectInfo.getCredentialAlias(), contextHandler);
                username = credentialItem.getRemoteUser();
                password = credentialItem.getAttribute();
            }
            catch (CredentialNotFoundException cnfe)
            {
                // A missing alias is only logged. The username stays null, so the fallback below
                // can still supply credentials.
                ProducerLogger.registryPublishCredentialsNotFound(entappName, connectInfo.getCredentialAlias(), connectInfo.getPublishUrl());
            }
        }

        // The fallback runs only when the alias gave no username, for example when no alias is set
        // or it was not found. A null password in the connect info leaves password null, so no
        // credentials get attached.
        if (username == null && connectInfo.getUsername() != null)
        {
            username = connectInfo.getUsername();
            password = (connectInfo.getPassword() == null) ? null : connectInfo.getPassword().toCharArray();
        }

        // Create a connection, for specific UDDI V2 registry.
        Properties properties = new Properties();
        // The caller's properties go in first, so the three settings below override any entries
        // with the same names.
        properties.putAll(connectInfo.getProperties());
        // The publish URL is also used as the query manager URL.
        properties.setProperty("javax.xml.registry.queryManagerURL", connectInfo.getPublishUrl());
        // UDDI_GET_AUTHTOKEN selects the UDDI get_authToken exchange as the JAXR authentication
        // method.
        properties.setProperty("javax.xml.registry.security.authenticationMethod", "UDDI_GET_AUTHTOKEN");
        // maxRows caps the number of rows the registry returns for a query, taken from the connect
        // info.
        properties.setProperty("javax.xml.registry.uddi.maxRows", Integer.toString(connectInfo.getMaxResults()));

        // A new connection is created on every call; this method neither caches nor closes it.
        ConnectionFactory cf = ConnectionFactory.newInstance();
        cf.setProperties(properties);
        Connection connection = cf.createConnection();

        if ( (username != null) && (password != null) )
        {
            PasswordAuthentication auth = new PasswordAuthentication(username, password);
            Set<PasswordAuthentication> credentials = new HashSet<PasswordAuthentication>();
            credentials.add(auth);
            connection.setCredentials(credentials);
        }

        RegistryService registryService = connection.getRegistryService();
        return registryService.getBusinessLifeCycleManager();
    }

    /**
     * Get the kernel identity
     * @return AuthenticatedSubject
     */
    private AuthenticatedSubject getKernelSubject()
    {
        // Fetched on first use and reused after that. doPrivileged runs the kernel-identity action
        // with this code's own permissions.
        if(authSubject == null)
        {
            authSubject = (AuthenticatedSubject) AccessController.doPrivileged(
                PrivilegedActions.getKernelIdentityAction()
            );
        }
        return authSubject;
    }

    /**
     * Builds and saves one Service under ownerOrg and returns its registry key. currentKey is set
     * on the Service before the save, and ProducerPublisher passes null. Returns null when the
     * save fails and no SaveException is reported.
     */
    protected Key saveService
    (
        String name,
        String description,
        Organization ownerOrg,
        String accessUri,
        Concept useType,
        List<Classification> classifications,
        String conceptType,
        Key currentKey,
        BusinessLifeCycleManager lifeCycleManager,
        BusinessQueryManager queryManager
    )
        throws JAXRException
    {
        // These checks run only when assertions are enabled.
        assert name != null;
        assert ownerOrg != null;
        assert ownerOrg.getKey() != null;

        Service service = lifeCycleManager.createService(name);
        service.setKey(currentKey);

        // Description (optional)
        if (description != null)
        {
            service.setDescription(lifeCycleManager.createInternationalString(description));
        }

        // Owner Org. key
        service.setProvidingOrganization(ownerOrg);

        // classifications must be non-null. Each one is attached to the Service itself, while the
        // use type below goes on the binding.
        for (Classification classification : classifications)
        {
            service.addClassification(classification);
        }

        // Bindings
        ServiceBinding serviceBinding = lifeCycleManager.createServiceBinding();
        serviceBinding.setAccessURI(accessUri);

        // use type
        Classification classification = lifeCycleManager.createClassification(useType);
        serviceBinding.addClassification(classification);

        // Specification
        Concept concept = findConceptByName(conceptType, queryManager);

        SpecificationLink specificationLink = lifeCycleManager.createSpecificationLink();
        specificationLink.setSpecificationObject(concept);

        // The access URI is repeated as the link's single usage parameter, so the binding and its
        // link carry the same URI.
        Collection<String> usageParams = new ArrayList<String>(1);
        usageParams.add(accessUri);
        specificationLink.setUsageParameters(usageParams);
        serviceBinding.addSpecificationLink(specificationLink);
        service.addServiceBinding(serviceBinding);

        Collection<Service> services = new ArrayList<Service>(1);
        services.add(service);

        BulkResponse bulkResponse = lifeCycleManager.saveServices(services);

        Key serviceKey = null;
        // Only STATUS_SUCCESS yields a key. With one service saved, the response is expected to
        // hold one key.
        if (BulkResponse.STATUS_SUCCESS == bulkResponse.getStatus())
        {
            Collection<Key> keys = bulkResponse.getCollection();
            // Should be only one key
            assert (keys.size() == 1);
            serviceKey = keys.iterator().next();
            if (debug.ON) debug.out("Service created: " + serviceKey.getId());
        }
        else
        {
            // On failure, the first reported exception is rethrown if it is a SaveException. Any
            // other outcome falls through and returns null.
            Collection<SaveException> exceptions = bulkResponse.getExceptions();
            if (exceptions != null)
            {
                Throwable t = exceptions.iterator().next();
                
                if (t != null && t instanceof SaveException)
                {
                    throw (SaveException)t;
                }
            }
        }

        return serviceKey;
    }

    /**
     * Finds the producer reference Classification Scheme and caches it.
     * @param queryManager
     * @return The specified Classification Scheme
     * @throws JAXRException
     */
    protected ClassificationScheme getProducerRefClassificationScheme(BusinessQueryManager queryManager)
        throws JAXRException
    {
        if (producerRefClassificationScheme == null)
        {
            producerRefClassificationScheme = findProducerRefClassificationScheme(queryManager);
        }
        return producerRefClassificationScheme;
    }

    /**
     * Uses the same lazy caching as the producer-reference scheme, here for the WSRP service
     * scheme.
     */
    protected ClassificationScheme getWsrpServiceClassificationScheme(BusinessQueryManager queryManager)
        throws JAXRException
    {
        if (wsrpServiceClassificationScheme == null)
        {
            wsrpServiceClassificationScheme = findWsrpServiceClassificationScheme(queryManager);
        }
        return wsrpServiceClassificationScheme;
    }

    /**
     * Uses the same lazy caching, here for the portlet scheme.
     */
    protected ClassificationScheme getPortletClassificationScheme(BusinessQueryManager queryManager)
        throws JAXRException
    {
        if (portletClassificationScheme == null)
        {
            portletClassificationScheme = findPortletClassificationScheme(queryManager);
        }
        return portletClassificationScheme;
    }

    /**
     * Caches one scheme per entityType from getClassificationInternal. For example, two calls with
     * the same type query the registry once, provided the first call found a scheme.
     */
    protected ClassificationScheme getRegistryEntryClassificationScheme
    (
        String entityType,
        BusinessQueryManager queryManager
    )
        throws JAXRException
    {
        ClassificationScheme classficationScheme =
            registryEntryClassifications.get(entityType);
        if (classficationScheme == null)
        {
            classficationScheme = getClassificationInternal(entityType, queryManager);
            registryEntryClassifications.put(entityType, classficationScheme);
        }
        return classficationScheme;
    }
}
