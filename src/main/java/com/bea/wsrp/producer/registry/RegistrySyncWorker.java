/*
 * Keeps a UDDI registry in step with the producer's portlets, pages and books, driven by a
 * recurring JMX timer. contextInitialized checks a system property and the registry descriptor,
 * then starts the timer. On each tick, handleNotification takes a lease named after the webapp
 * and, only while it is valid, runs handleNotificationInternal. That method sets up the owning
 * organization and producer service once through ensureSetup. It then replays queued batches and
 * grabs fresh batches from the three repositories, handing each to processBatch, which deletes,
 * then updates, then creates registry entries. Unfinished batches stay in pendingBatches for later
 * ticks, and contextDestroyed stops the timer and clears the running flag that most steps check.
 */
package com.bea.wsrp.producer.registry;

import com.bea.p13n.descriptor.module.ConfigModuleFactory;
import com.bea.p13n.util.debug.Debug;
import com.bea.p13n.util.lease.Lease;
import com.bea.p13n.util.lease.LeaseManager;
import com.bea.p13n.util.lease.LeaseManagerUnavailable;
import com.bea.wsrp.config.producer.web.ProducerBusinessEntityBean;
import com.bea.wsrp.config.producer.web.ProducerServiceBean;
import com.bea.wsrp.config.producer.web.WsrpProducerPortletRegistryConfigBean;
import com.bea.wsrp.producer.i18n.ProducerLogger;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.producer.loader.BookRepository;
import com.bea.wsrp.producer.loader.PageRepository;
import com.bea.wsrp.producer.loader.PortletRepository;
import com.bea.wsrp.producer.loader.SyncBatch;
import com.bea.wsrp.producer.registry.publish.uddi2.ProducerPublisher;
import com.bea.wsrp.producer.registry.publish.uddi2.RegistryEntryPublisher;
import com.bea.wsrp.registry.entries.PortletEntry;
import com.bea.wsrp.registry.entries.ProducerEntry;
import com.bea.wsrp.registry.entries.RegistryEntry;
import com.bea.wsrp.util.ServerAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.management.InstanceNotFoundException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.timer.Timer;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.Organization;

import weblogic.t3.srvr.T3Srvr;

public class RegistrySyncWorker implements ServletContextListener, NotificationListener
{
    /**
     * Shared by all instances; the debug.ON checks keep log strings from being built when
     * debugging is off.
     */
    private static final Debug debug = Debug.getInstance(RegistrySyncWorker.class);
    private static final ProducerExceptionTextFormatter formatter = new ProducerExceptionTextFormatter();
    private ServletContext servletContext = null;
    private Timer timer;
    private Integer notificationId = null;
    /**
     * Fallback timer period, used only when the descriptor's sync interval is 0; JMX timer periods
     * are in milliseconds, so this is one minute.
     */
    private long TIMER_PERIOD = 60000;
    /**
     * Name of the system property read in contextInitialized; when it is absent the default "true"
     * applies, and any value other than exactly "true" disables syncing.
     */
    private static final String REGISTRY_SYNC_WORKER_ENABLED = RegistrySyncWorker.class.getName() + ".enabled";

    private enum SetupState
    {
        NOT_SETUP,
        SETUP_DONE,       // registry entries have been set up properly
        SETUP_FAILED       // registry entries have not been set up properly
    }

    /**
     * Moves from NOT_SETUP to SETUP_DONE or SETUP_FAILED in handleNotificationInternal; nothing
     * resets it, so SETUP_FAILED ends syncing for the life of this listener.
     */
    private SetupState setupState = SetupState.NOT_SETUP;
    /**
     * Owning organization and service key filled in by ensureSetup; every entry processed later is
     * stamped with this key before publishing.
     */
    private Organization ownerOrg = null;
    private Key producerServiceKey = null;
    /**
     * Batches that could not be finished, in the order they failed; created only when syncing is
     * enabled, and replayed first on each tick.
     */
    private List<SyncBatch> pendingBatches = null;
    private String webappName;
    /**
     * Cleared after the first tick that gets through all three repositories, so the initial-sync
     * count is logged once.
     */
    private boolean isFirst = true;
    private boolean isServerRunning = false; // keeps track of whether the server is running.

    private String leaseName;

    public void contextInitialized(ServletContextEvent servletContextEvent)
    {
        servletContext = servletContextEvent.getServletContext();
        webappName = com.bea.wsrp.util.ServerAdapter.getWebAppName(servletContext);

        final WsrpProducerPortletRegistryConfigBean descriptor = (WsrpProducerPortletRegistryConfigBean) ConfigModuleFactory.getDescriptorBean(servletContext, WsrpProducerPortletRegistryConfigBean.class);

        String val = System.getProperties().getProperty(REGISTRY_SYNC_WORKER_ENABLED, "true");
        if (debug.ON) debug.out("Webapp: " + webappName + " Enabled: " + val);

        // All three conditions must hold; otherwise no timer is made and no notification ever
        // arrives.
        if ("true".equals(val) && descriptor != null && descriptor.getEnabled())
        {
            long interval = descriptor.getPublishSyncInterval();

            // The descriptor value serves as both the first delay and the period; for example
            // 30000 fires 30 seconds after start and every 30 seconds after that.
            if (interval == 0L)
            {
                ProducerLogger.logSyncIntervalNotSet(webappName);
                interval = TIMER_PERIOD;
            }

            pendingBatches = new ArrayList<SyncBatch>(5);

            // create a timer, and register for interesting notifications
            timer = new Timer();
            // No filter is passed, so every notification this timer emits reaches
            // handleNotification.
            timer.addNotificationListener(this, null, null);
            Date timerTriggerAt = new Date(new Date().getTime() + interval);
            // The returned id is kept so contextDestroyed can remove this notification.
            notificationId = timer.addNotification("PortletPublisherTimer",
                    "A recurring call to update portlets in the registry.",
                    this, timerTriggerAt, interval);

            ProducerLogger.logRegistryEnabled(webappName);

            timer.start();
            // Set only after the timer has started; handleNotification ignores ticks until it is
            // true.
            isServerRunning = true;

            // Giving the lease a per-webapp name means webapps with different names contend only
            // for their own lease.
            leaseName = "REGISTRY_SYNC_LEASE_" + com.bea.wsrp.util.ServerAdapter.getWebAppName(servletContextEvent.getServletContext());
        }
        else
        {
            ProducerLogger.logRegistryDisabled(webappName);
        }
    }


    public void contextDestroyed(ServletContextEvent servletContextEvent)
    {
        if (null != timer)
        {
            try
            {
                // Stopping first means no new ticks fire while the notification is removed; the
                // running flag is cleared only if removal succeeds.
                timer.stop();
                timer.removeNotification(notificationId);
                isServerRunning = false;
            }
            catch (InstanceNotFoundException e)
            {
                if (debug.ON) debug.out(e);
            }
        }
        servletContext = null;
    }

    public void handleNotification(Notification notification, Object object)
    {
        // Ticks are skipped until the server reports RUNNING; a skipped tick leaves all batches in
        // their repositories for a later tick.
        if (T3Srvr.getT3Srvr().getRunState() == T3Srvr.RUNNING && isServerRunning) // we need to wait till server is running
        {
            // Checked here as well so a failed setup does not take the lease at all.
            if (setupState == SetupState.SETUP_FAILED)
                return;

            Lease lease = null;
            try
            {
                // Work is done only under a valid lease; an invalid one is still released in the
                // finally block.
                lease = LeaseManager.getInstance().obtainLease(leaseName, true);

                if (debug.ON) debug.out("Obtained" + (lease.isValid() ? " a valid " : " an invalid ") + "lease named " + leaseName);

                if (lease.isValid())
                   handleNotificationInternal();
            }
            catch (LeaseManagerUnavailable lmu)
            {
                // should not be running this in that case
            }
            finally
            {
               // The lease is released whether or not the sync returned early; it stays null only
               // when obtainLease threw.
               if (lease != null)
               {
                   lease.release();
                   if (debug.ON) debug.out("Releasing" + (lease.isValid() ? " a valid " : " an invalid ") + "lease named " + leaseName);
               }
            }
        }
    }

    private void handleNotificationInternal()
    {
        if (setupState == SetupState.NOT_SETUP)
        {
            // A NOT_SETUP result means the host was unreachable, so setup is tried again on the
            // next tick.
            setupState = ensureSetup();
        }

        if (setupState == SetupState.SETUP_FAILED)
            return; // cannot even set up our entries in the registry

        final WsrpProducerPortletRegistryConfigBean descriptor = (WsrpProducerPortletRegistryConfigBean) ConfigModuleFactory.getDescriptorBean(servletContext, WsrpProducerPortletRegistryConfigBean.class);
        assert descriptor != null : "Descritor bean not deployed";

        if (descriptor != null && isServerRunning)
        {
            SyncBatch syncBatch = null;

            // Running total of entries seen this tick, counting pending and fresh batches; for
            // example a pending batch of 3, 5 portlets, no pages and 2 books give 10.
            int size = 0;
            // A pending batch is removed only after processBatch has processed it. If the host is
            // unreachable or no connection can be made, the method returns and this batch and the
            // ones after it stay queued for a later tick.
            Iterator iterator = pendingBatches.iterator();
            while (iterator.hasNext())
            {
                syncBatch = (SyncBatch) iterator.next();
                size += syncBatch.size();
                if (debug.ON) debug.out("************** Syncing a pending batch with " + syncBatch.size() + " entries.");
                // Checking reachability first avoids opening a registry connection when the
                // publish URL cannot be reached.
                if(!isHostReachable(descriptor.getPublishUrl()) || !processBatch(descriptor, syncBatch)) return;
                iterator.remove();
            }
            // now process current batches comming from the repositories. A batch that cannot be
            // processed is queued as pending for a later tick.

            PortletRepository repos = PortletRepository.getInstance();
            // The grabbed batch is now owned here, so on failure it must be queued in
            // pendingBatches or its changes are not retried.
            syncBatch = repos.grabSyncBatch();
            size += syncBatch.size();

            if (syncBatch.size() > 0)
            {
                if (debug.ON) debug.out("Processing a batch with " + syncBatch.size() + " portlets");

                // Order matters: portlets, then pages, then books; a failure at any stage returns
                // and leaves the later repositories untouched for this tick.
                if(!isHostReachable(descriptor.getPublishUrl()) || !processBatch(descriptor, syncBatch))
                {
                    pendingBatches.add(syncBatch);
                    return;
                }
                if (debug.ON) debug.out("Done syncing portlets");
            }

            PageRepository pageRepository = PageRepository.getInstance();
            syncBatch = pageRepository.grabSyncBatch();
            size += syncBatch.size();

            if (syncBatch.size() > 0)
            {
                if (debug.ON) debug.out("Processing a batch with " + syncBatch.size() + " pages");
                if(!isHostReachable(descriptor.getPublishUrl()) || !processBatch(descriptor, syncBatch))
                {
                    pendingBatches.add(syncBatch);
                    return;
                }
                if (debug.ON) debug.out("Done syncing pages");
            }

            BookRepository bookRepository = BookRepository.getInstance();
            syncBatch = bookRepository.grabSyncBatch();
            size += syncBatch.size();

            if (syncBatch.size() > 0)
            {
                if (debug.ON) debug.out("Processing a batch with " + syncBatch.size() + " books");
                if(!isHostReachable(descriptor.getPublishUrl()) || !processBatch(descriptor, syncBatch))
                {
                    pendingBatches.add(syncBatch);
                    return;
                }
                if (debug.ON) debug.out("Done syncing books");
            }

            // Reached only when every stage succeeded, so the logged size covers all entries
            // handled in a full pass.
            if (isFirst)
            {
                ProducerLogger.logRegistryInitialSyncDone(webappName, size);
                isFirst = false;
            }
        }
    }


    /**
     * Returns false when the batch was not processed to its end, so that the caller keeps it.
     */
    private boolean processBatch(WsrpProducerPortletRegistryConfigBean descriptor, SyncBatch syncBatch)
    {
        // Entries are taken from the batch by checkout in three passes, deletes then modifications
        // then additions. A checked-out entry whose publish call throws is logged and is not
        // returned to the batch.
        RegistryEntry registryEntry;
        // create a single connection to use for all this

        RegistryEntryPublisher publisher = RegistryEntryPublisher.getInstance();
        BusinessLifeCycleManager lifeCycleManager = null;

        try
        {
            // One life cycle manager is shared by the update and create passes; the delete pass
            // passes the connect info instead.
            lifeCycleManager = publisher.getBusinessLifeCycleManager(descriptor.getConnectInfo(), servletContext);
        }
        catch (JAXRException t)
        {
            if (debug.ON) debug.out(t);
            // Without a life cycle manager no entry is checked out; the caller keeps the batch.
            ProducerLogger.logErrorSyncingWithRegistry(webappName, descriptor.getConnectInfo().getInquiryUrl(), t);
            return false;
        }

        // Each loop advances in its finally block, so a failing entry never stalls the loop.
        registryEntry = syncBatch.checkoutDeleted();
        while (null != registryEntry)
        {
            // The rest of the batch is left to the caller only when both the server has stopped
            // and the host is unreachable.
            if (!isServerRunning && !isHostReachable(descriptor.getPublishUrl()))
            {
                return false;
            }
            registryEntry.setProducerServiceKey(producerServiceKey);
            if (debug.ON) debug.out("Deleting " + registryEntry.getHandle());

            try
            {
                publisher.deleteRegistryEntry(ownerOrg, registryEntry, descriptor.getConnectInfo(), servletContext);
            }
            catch (JAXRException je)
            {
                // Errors are logged only while the server runs and the host answers, which keeps
                // outages from producing one log line per entry.
                if (isServerRunning && isHostReachable(descriptor.getPublishUrl()))
                    ProducerLogger.logErrorDeletingEntriesFromRegistry(webappName, descriptor.getConnectInfo().getPublishUrl(), je);
            }
            finally
            {
                registryEntry = syncBatch.checkoutDeleted();
            }
        }

        // now go ahead and modify the registry
        registryEntry = syncBatch.checkoutModified();
        while (null != registryEntry)
        {
            // On early return the entries not yet checked out stay in the batch for the caller to
            // queue.
            if (!isServerRunning && !isHostReachable(descriptor.getPublishUrl()))
            {
                return false;
            }
            registryEntry.setProducerServiceKey(producerServiceKey);
            try
            {
                if (registryEntry instanceof PortletEntry)
                {
                    PortletEntry portletEntry = (PortletEntry) registryEntry;
                    // is the reference of this PortletEntry in the list of new portlets, then let it be created in the CreateNewPortlets loop
                    // else let it be modified here
                    if (!syncBatch.isNewPortlet(portletEntry.getHandle()))
                    {
                        if (debug.ON) debug.out("Modifying " + portletEntry.getHandle());
                        publisher.createOrUpdateRegistryEntry(ownerOrg, portletEntry, lifeCycleManager);
                    }
                }
                else
                {
                    if (debug.ON) debug.out("Modifying " + registryEntry.getHandle());
                    publisher.createOrUpdateRegistryEntry(ownerOrg, registryEntry, lifeCycleManager);
                }
            }
            catch (JAXRException je)
            {
                if (isServerRunning && isHostReachable(descriptor.getPublishUrl()))
                    ProducerLogger.logErrorUpdatingEntriesFromRegistry(webappName, descriptor.getConnectInfo().getPublishUrl(), je);
            }
            finally
            {
                registryEntry = syncBatch.checkoutModified();
            }
        }

        // now go ahead and add any new entries to the registry
        registryEntry = syncBatch.checkoutNew();
        while (null != registryEntry)
        {
            if (!isServerRunning && !isHostReachable(descriptor.getPublishUrl()))
            {
                return false;
            }

            registryEntry.setProducerServiceKey(producerServiceKey);
            if (debug.ON) debug.out("Creating " + registryEntry.getHandle());

            try
            {
                publisher.createOrUpdateRegistryEntry(ownerOrg, registryEntry, lifeCycleManager);
            }
            catch (JAXRException je)
            {
                if (isServerRunning && isHostReachable(descriptor.getPublishUrl()))
                    ProducerLogger.logErrorAddingEntriesToRegistry(webappName, descriptor.getConnectInfo().getPublishUrl(), je);
            }
            finally
            {
                registryEntry = syncBatch.checkoutNew();
            }
        }
        // True means every entry was checked out, even if some individual publish calls failed and
        // were only logged.
        return true;
    }

    /**
     * setup the minimum required entries in the UDDI registry
     */
    private SetupState ensureSetup()
    {
        // A stopped server gives SETUP_FAILED, which permanently disables syncing for this
        // listener.
        if (!isServerRunning) return SetupState.SETUP_FAILED;
        final WsrpProducerPortletRegistryConfigBean descriptor = (WsrpProducerPortletRegistryConfigBean) ConfigModuleFactory.getDescriptorBean(servletContext, WsrpProducerPortletRegistryConfigBean.class);

        // An unreachable host gives NOT_SETUP rather than SETUP_FAILED, so setup is retried on a
        // later tick.
        if (!isHostReachable(descriptor.getPublishUrl())) return SetupState.NOT_SETUP;

        ProducerPublisher producerPublisher = ProducerPublisher.getInstance();

        ProducerBusinessEntityBean businessEntityBean = descriptor.getProducerBusinessEntity();
        SetupState status;
        try
        {
            // Finds the organization named in the descriptor or creates it; its key links the
            // producer service entry to it below.
            ownerOrg = producerPublisher.findOrCreateBusinessEntity(businessEntityBean.getName(),
                    businessEntityBean.getDescription(),
                    businessEntityBean.getDiscoveryUrl(),
                    descriptor.getConnectInfo(), servletContext);

            ProducerServiceBean bean = descriptor.getProducerService();
            ProducerEntry producerEntry = new ProducerEntry(bean.getName());
            producerEntry.setBusinessKey(ownerOrg.getKey());
            for (String keyword : bean.getKeywords())
            {
                // Each configured keyword is added under the same fixed key name.
                producerEntry.addKeyword("weblogic.portal.keyword.name", keyword);
            }
            producerEntry.setDescription(bean.getDescription());
            producerEntry.setWsdlUrl(bean.getWsdlUrl());

            // The service is looked up or created, and the entry returned carries the service key
            // used for all later registry entries.
            producerEntry = producerPublisher.findOrCreateProducerBusinessService(ownerOrg,
                    producerEntry,
                    descriptor.getConnectInfo(), servletContext);

            // ownerOrg and producerServiceKey are both set only when this point is reached; on an
            // exception, SETUP_FAILED stops their use.
            producerServiceKey = producerEntry.getServiceKey();
            if(debug.ON) debug.out("[ " + webappName  + "] Created businessService: " + producerServiceKey);
            status = SetupState.SETUP_DONE;
        }
        catch (JAXRException je)
        {
            if(debug.ON) debug.out(je);
            if (isServerRunning)
                ProducerLogger.logErrorSettingUpProducerInRegistry(webappName, descriptor.getPublishUrl(), je);
            status = SetupState.SETUP_FAILED;
        }
        return status;
    }

    /**
     * Counts the URL as reachable if a connection can be opened. A malformed URL or any I/O error
     * gives false, and each false result is logged, so one tick may log several times.
     */
    private boolean isHostReachable(String hostUrl)
    {
        boolean result = true;
        HttpURLConnection urlConnection = null;
        try
        {
            URL url = new URL(hostUrl);
            urlConnection = ((HttpURLConnection) url.openConnection());
            urlConnection.connect();
        }
        catch (MalformedURLException me)
        {
            if (debug.ON) debug.out(me);
            result = false;
        }
        catch (IOException ioe)
        {
            if (debug.ON) debug.out(ioe);
            result = false;
        }
        finally
        {
            // The connection is closed in every case, since it is needed only to test
            // reachability.
            if(urlConnection != null) urlConnection.disconnect();
        }

        if (!result)
            ProducerLogger.logUnableToConnectToRegistry(webappName, hostUrl);

        return result;
    }
}
