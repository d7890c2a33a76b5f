/*
 * Drives a RegistrySyncWorker through the servlet listener calls and checks what it publishes,
 * using JAXR queries against the in-process registry. The test rewrites the registry config and
 * two portlet files in the deployed web app, and the outer finally block puts them back. It runs
 * four checks in order. With publishing disabled, no Producer service may appear. With it enabled,
 * one host organization must hold the producer's service, and the Portlet, Page and Book services
 * must match the repositories. A deleted file and a changed title must then show up. Finally,
 * changes made under two broken publish URLs must be published once the URL is restored.
 */
package com.bea.wsrp.producer.registry;

import static com.bea.wsrp.producer.ProducerServer.*;
import static org.junit.Assert.*;

import com.bea.wsrp.producer.descriptor.EntityDescriptor;
import com.bea.wsrp.producer.loader.BookRepository;
import com.bea.wsrp.producer.loader.EntityRepository;
import com.bea.wsrp.producer.loader.PageRepository;
import com.bea.wsrp.producer.loader.PortletRepository;
import com.bea.wsrp.registry.PublishConnectInfo;
import com.bea.wsrp.registry.provider.uddi2.PortletRegistryService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryObject;

import org.junit.Test;

import weblogic.servlet.internal.WebService;

/**
 * Registry sync on the started web app: a worker started as the web app starts its
 * listeners, with the registry config of the moment, publishes nothing when the config disables
 * it, and otherwise the producer and what the repositories offer, following later file changes.
 */
public class RegistrySyncTest
{
    /**
     * Paths are relative to the web app root, and each file named here is restored in the outer
     * finally block.
     */
    private static final String CONFIG = "WEB-INF/wsrp-producer-registry.xml";
    private static final String FACES = "portlets/faces/faces.portlet";
    private static final String JSP = "portlets/jsp/jsp.portlet";

    @Test
    public void publishesTheProducerAndItsOfferingsAndFollowsChanges() throws Exception
    {
        base();
        // The config comes from the source tree rather than the deployed copy, so every variant
        // below starts from the shipped text and the restore writes back that text.
        String shipped = read(Paths.get("src/main/webapp", CONFIG));
        String faces = read(WEBAPP.resolve(FACES));
        String jsp = read(WEBAPP.resolve(JSP));
        BusinessQueryManager query = query();
        try
        {
            // The regex needs the shipped attribute pair enabled="false"
            // publish-sync-interval="digits". If the shipped file lacks it, replaceFirst changes
            // nothing and the worker runs with the shipped settings.
            write(CONFIG, shipped.replaceFirst("enabled=\"false\" publish-sync-interval=\"\\d+\"",
                                               "enabled=\"false\" publish-sync-interval=\"200\""));
            // The worker gets two seconds to act while disabled and is stopped before the check,
            // so a late publish cannot slip in after the assertion.
            RegistrySyncWorker worker = start();
            Thread.sleep(2000);
            worker.contextDestroyed(null);
            assertTrue(names(query, "Producer", null).isEmpty());

            write(CONFIG, shipped.replaceFirst("enabled=\"false\" publish-sync-interval=\"\\d+\"",
                                               "enabled=\"true\" publish-sync-interval=\"200\""));
            worker = start();
            try
            {
                // With no owner and no repository, this returns as soon as any Producer service
                // exists. It tries up to 150 times at 200 ms apart.
                await(query, "Producer", null, null);
                // The lookup is by exact organization name. Exactly one match is required, so
                // publishing the host twice would fail here.
                Collection<?> found = query.findOrganizations(null, Collections.singleton("WSRP Producer Host"),
                                                              null, null, null, null).getCollection();
                assertEquals(1, found.size());
                Organization owner = (Organization) found.iterator().next();
                assertEquals(Collections.singletonList("WSRP Sample Producer"), await(query, "Producer", owner, null));
                PortletRepository repository = PortletRepository.getInstance();
                // The titles are read before the files change, so that they can later be shown to
                // have disappeared.
                String jspTitle = repository.find("jsp").getRegistryEntry().getTitle();
                String facesTitle = repository.find("faces").getRegistryEntry().getTitle();
                // This waits until the Portlet service names equal the sorted titles of everything
                // in the repository. An extra or a missing service keeps it waiting.
                List<String> portlets = await(query, "Portlet", null, repository);
                assertTrue(portlets.contains(jspTitle) && portlets.contains(facesTitle));
                await(query, "Page", null, PageRepository.getInstance());
                await(query, "Book", null, BookRepository.getInstance());

                Files.delete(WEBAPP.resolve(FACES));
                write(JSP, jsp.replace("title=\"" + jspTitle + "\"", "title=\"" + jspTitle + " renamed\""));
                // The loop waits up to 50 × 200 ms for the repository to reflect the deletion and
                // the rename. Without it, await would compare against the stale repository and
                // could match the old names at once.
                for (int i = 0; i < 50 && (repository.find("faces") != null
                                           || !repository.find("jsp").getRegistryEntry().getTitle().endsWith("renamed")); i++)
                    Thread.sleep(200);
                portlets = await(query, "Portlet", null, repository);
                assertTrue(portlets.contains(jspTitle + " renamed"));
                // The faces portlet and the old jsp title must both be gone, so a stale service
                // left in the registry fails here.
                assertFalse(portlets.contains(facesTitle) || portlets.contains(jspTitle));

                // A change taken while the registry is unreachable (a closed port), or while no
                // connection to it can be made (a publish URL with a space), is published later.
                String enabled = shipped.replaceFirst("enabled=\"false\" publish-sync-interval=\"\\d+\"",
                                                      "enabled=\"true\" publish-sync-interval=\"200\"");
                // The exact publish URL text expected in the shipped config, including its closing
                // quote. The quote ties the replace to the end of the attribute value, and if this
                // text is absent the broken cases leave the URL unchanged.
                String url = "http://127.0.0.1:${wsrp.http.port}/uddi/publish\"";
                int closed;
                // An ephemeral loopback port is bound and then released, which leaves a port
                // number with nothing listening on it.
                try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
                {
                    closed = socket.getLocalPort();
                }
                // The first entry points at that closed port. The second keeps the real port but
                // puts a space in the path, so no connection URL can be built.
                String[] broken = {"http://127.0.0.1:" + closed + "/uddi/publish\"", "http://127.0.0.1:${wsrp.http.port}/uddi/ publish\""};
                for (int n = 0; n < broken.length; n++)
                {
                    write(CONFIG, enabled.replace(url, broken[n]));
                    // Each case gets its own title, for example the jsp title followed by " 0" for
                    // the closed port. A title published by one case therefore cannot satisfy the
                    // next.
                    String title = jspTitle + " " + n;
                    write(JSP, jsp.replace("title=\"" + jspTitle + "\"", "title=\"" + title + "\""));
                    // The test waits until the repository holds the new title. The extra second
                    // lets the worker attempt to publish against the broken URL before the good
                    // config returns.
                    for (int i = 0; i < 50 && !repository.find("jsp").getRegistryEntry().getTitle().equals(title); i++)
                        Thread.sleep(200);
                    Thread.sleep(1000);
                    write(CONFIG, enabled);
                    // The assertion message is the title, so a failure shows which broken URL lost
                    // the change.
                    assertTrue(title, await(query, "Portlet", null, repository).contains(title));
                }
            }
            finally
            {
                // The worker is stopped even when an assertion fails, so its syncing does not
                // outlive the test.
                worker.contextDestroyed(null);
            }
        }
        finally
        {
            // The shipped config and both portlet files are written back, and the loop waits up to
            // ten seconds for faces to reappear in the repository.
            write(CONFIG, shipped);
            write(FACES, faces);
            write(JSP, jsp);
            for (int i = 0; i < 50 && PortletRepository.getInstance().find("faces") == null; i++)
                Thread.sleep(200);
        }
    }

    /** A worker on the started web app, as web.xml's listener is started. */
    private static RegistrySyncWorker start()
    {
        // The worker is started the way the web.xml listener would start it, with an event
        // carrying the first servlet context of the default HTTP server.
        RegistrySyncWorker worker = new RegistrySyncWorker();
        worker.contextInitialized(new ServletContextEvent(
            WebService.defaultHttpServer().getServletContextManager().getContexts().get(0)));
        return worker;
    }

    /** A JAXR query manager on the in-process registry. */
    private static BusinessQueryManager query() throws Exception
    {
        // The transport property names the class the queries go through,
        // host.registry.RegistryTransport. The inquiry URL is the only connection detail given.
        PublishConnectInfo info = new PublishConnectInfo("http://127.0.0.1/uddi/inquiry", null);
        info.setProperty("scout.proxy.transportClass", "host.registry.RegistryTransport");
        return new PortletRegistryService().getBusinessQueryManager(info);
    }

    /**
     * Waits until the sorted names of the services of a WSRP service type (of the owner, if not
     * null) are the titles of what the repository holds (if not null, else until there are any).
     */
    private static List<String> await(BusinessQueryManager query, String type, Organization owner,
                                      EntityRepository<?> repository) throws Exception
    {
        // The loop runs 150 tries at 200 ms apart, about thirty seconds plus query time.
        List<String> want = new ArrayList<String>();
        List<String> names = null;
        for (int i = 0; i < 150; i++)
        {
            want.clear();
            // The expected titles are rebuilt on every try, so they follow repository changes made
            // while waiting. A null repository gives an empty list.
            for (EntityDescriptor d : repository == null ? new ArrayList<EntityDescriptor>() : repository.getAll())
                want.add(d.getRegistryEntry().getTitle());
            Collections.sort(want);
            try
            {
                names = names(query, type, owner);
            }
            catch (JAXRException deletedWhileQueried)
            {
                Thread.sleep(200);
                continue;
            }
            // With a repository, the sorted lists must be equal, so [A, B] against [A, B, C] keeps
            // waiting. Without one, any non-empty result is enough.
            if (repository != null ? names.equals(want) : !names.isEmpty())
                return names;
            Thread.sleep(200);
        }
        // This is reached only when no try returned. The message names the service type and
        // compares the expected titles with the last names read.
        assertEquals(type, want, names);
        return names;
    }

    /** The sorted names of the services classified with the WSRP service type given. */
    private static List<String> names(BusinessQueryManager query, String type, Organization owner) throws Exception
    {
        // The WSRP service type scheme is looked up by name, and the classification built in it
        // serves only as a query filter.
        ClassificationScheme scheme = query.findClassificationSchemeByName(null, PortletRegistryService.WSRP_SERVICE_TYPE);
        Classification classification = query.getRegistryService().getBusinessLifeCycleManager()
            .createClassification(scheme, "WSRP Service Type", type);
        List<String> names = new ArrayList<String>();
        // A null owner passes a null organization key, so the services of every organization are
        // searched.
        for (Object service : query.findServices(owner == null ? null : owner.getKey(), null, null,
                                                 Collections.singleton(classification), null).getCollection())
            names.add(String.valueOf(((RegistryObject) service).getName().getValue()));
        // The names are sorted so the list can be compared directly with the sorted titles in
        // await.
        Collections.sort(names);
        return names;
    }

    private static String read(Path path) throws Exception
    {
        return new String(Files.readAllBytes(path), "UTF-8");
    }
}
