// Stand-in for the portal framework's file poller (host code, not part of this project).
package com.bea.netuix.poller;

import com.bea.netuix.util.ServletLifecycleListener;
import com.bea.netuix.util.ServletLifecycleService;
import com.bea.netuix.xbeans.netuix.NetuixType;
import com.bea.p13n.util.debug.Debug;
import com.bea.xml.XmlObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Finds the web application's files with each listener's extension (outside WEB-INF/classes and
 * WEB-INF/lib), parses them and tells the listeners, highest priority first: the first poll hands
 * all files found to {@code onNewFiles}; later polls, every interval on a daemon timer, report new,
 * changed (newer modification time) and deleted files. The timer stops with the servlet context.
 * <p>
 * File format. Elements are matched by local name, so any namespace (or none) will do; the first
 * {@code portlet} or {@code javaPortlet} element of a {@code .portlet} file, {@code book} of a
 * {@code .book} file and {@code page} of a {@code .page} file is handed on, typically under a
 * {@code <root>} element (a book or page inside {@code <theme markupName="..">} gets that theme):
 * <pre>
 * &lt;portal:root xmlns:portal="urn:portal" xmlns:netuix="urn:netuix"&gt;
 *   &lt;netuix:portlet definitionLabel="hello" title="Hello" description=".." offerRemote="true"
 *       backingFile=".." renderCacheable="true" cacheExpires="60" lafDependenciesUri=".."
 *       cacheRenderDependencies="true" asyncContent=".."&gt;
 *     &lt;netuix:meta name="keywords" content="a,b" separator=","/&gt;
 *     &lt;netuix:titlebar&gt;&lt;netuix:minimize/&gt;&lt;netuix:maximize/&gt;&lt;netuix:delete/&gt;
 *       &lt;netuix:edit contentUri="/hello/edit.jsp"/&gt;&lt;netuix:help contentUri=".."/&gt;
 *       &lt;netuix:mode name="custom" contentUri=".." action=".."/&gt;&lt;/netuix:titlebar&gt;
 *     &lt;netuix:handleEvent event="ping" eventLabel=".." onlyIfDisplayed="false"
 *         fromSelfInstanceOnly="false" sourceDefinitionLabels="a b" sourceDefinitionWildcard="any"&gt;
 *       &lt;netuix:invokePageFlowAction action="onPing"/&gt;&lt;netuix:changeWindowState newState="maximized"/&gt;
 *     &lt;/netuix:handleEvent&gt;  (also handleCustomEvent event, handlePortalEvent event,
 *         handlePageFlowEvent action, handleStrutsEvent action, handleFacesEvent eventName)
 *     one content element: &lt;netuix:strutsContent module="/hello" action="begin"/&gt;
 *       | &lt;netuix:pageflowContent contentUri="/hello/HelloController.jpf" action="begin" refreshAction=".."/&gt;
 *       | &lt;netuix:jspContent contentUri="/hello/hello.jsp" backingFile=".." threadsafe="true"/&gt;
 *       | &lt;netuix:facesContent contentUri="/hello/hello.jsp"&gt;&lt;netuix:facesEvents&gt;
 *           &lt;netuix:facesEvent action="#{..}" eventName=".."/&gt;&lt;/netuix:facesEvents&gt;&lt;/netuix:facesContent&gt;
 *   &lt;/netuix:portlet&gt;
 * &lt;/portal:root&gt;
 * </pre>
 * Pages: {@code <page definitionLabel title description offerRemote>} with {@code <meta>} and, at
 * any depth (e.g. in layout elements), {@code <portletInstance portletUri="/x.portlet"
 * instanceLabel=".."/>}. Books: {@code <book definitionLabel title description offerRemote>} with
 * {@code <meta>} and, directly or inside wrapper elements such as {@code <content>}, {@code <page>}
 * and {@code <book>} elements; one with a definitionLabel and no title refers to the page or book
 * published under that label. Started by the producer's loader via {@link #getInstance} and {@link #start}.
 */
public class FilePoller
{
    private static final Debug debug = Debug.getInstance(FilePoller.class);

    private final ServletContext servletContext;
    private final long interval;
    private final List<IFileChangeListener> listeners = new ArrayList<IFileChangeListener>();
    /** Per listener: path to modification time of the files last reported. */
    private final Map<IFileChangeListener, Map<String, Long>> known = new HashMap<IFileChangeListener, Map<String, Long>>();
    private Timer timer;
    private boolean started;

    /**
     * The poller of a web application, made on first use; it polls every {@code wsrp.poll.interval}
     * milliseconds (system property, default 5000; 0 for no re-polling).
     */
    public static FilePoller getInstance(ServletContext servletContext)
    {
        synchronized (FilePoller.class)
        {
            FilePoller poller = (FilePoller) servletContext.getAttribute(FilePoller.class.getName());
            if (poller == null)
            {
                poller = new FilePoller(servletContext, Long.getLong("wsrp.poll.interval", 5000));
                servletContext.setAttribute(FilePoller.class.getName(), poller);
            }
            return poller;
        }
    }

    public FilePoller(ServletContext servletContext, long intervalMillis)
    {
        this.servletContext = servletContext;
        this.interval = intervalMillis;
    }

    public synchronized void addListener(IFileChangeListener listener)
    {
        listeners.add(listener);
        Collections.sort(listeners, new Comparator<IFileChangeListener>()
        {
            public int compare(IFileChangeListener a, IFileChangeListener b)
            {
                return b.getPriority() - a.getPriority();
            }
        });
    }

    /** Polls once now, then every interval until {@link #stop()} or the context stops; later calls do nothing. */
    public synchronized void start()
    {
        if (started)
            return;
        started = true;
        poll();
        if (interval <= 0)
            return;
        timer = new Timer("file-poller " + servletContext.getContextPath(), true);
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                poll();
            }
        }, interval, interval);
        try
        {
            ServletLifecycleService.addServletLifecycleListener(servletContext, new ServletLifecycleListener()
            {
                private static final long serialVersionUID = 1L;

                public void destroy(ServletContext context)
                {
                    stop();
                }
            });
        }
        catch (Exception e)
        {
            debug.out(e);
        }
    }

    public synchronized void stop()
    {
        if (timer != null)
            timer.cancel();
        timer = null;
        started = false;
        servletContext.removeAttribute(FilePoller.class.getName());
    }

    /** Looks for new, changed and deleted files once and tells the listeners. */
    public synchronized void poll()
    {
        Set<String> all = new TreeSet<String>();
        collect("/", all);
        for (IFileChangeListener listener : listeners)
        {
            try
            {
                poll(listener, all);
            }
            catch (RuntimeException e)
            {
                debug.out("Listener for " + listener.getExtension() + " failed", e);
            }
        }
    }

    private void poll(IFileChangeListener listener, Set<String> all)
    {
        Map<String, Long> seen = known.get(listener);
        boolean first = seen == null;
        if (first)
            known.put(listener, seen = new HashMap<String, Long>());
        List<XmlObject> newObjects = new ArrayList<XmlObject>();
        List<String> newPaths = new ArrayList<String>();
        Set<String> present = new TreeSet<String>();
        for (String path : all)
        {
            if (!path.endsWith(listener.getExtension()) || listener.excludeFile(path))
                continue;
            present.add(path);
            long modified = lastModified(path);
            Long before = seen.get(path);
            if (before != null && before.longValue() >= modified)
                continue;
            XmlObject parsed = parse(path, listener.getExtension());
            if (parsed == null)
                continue;
            seen.put(path, modified);
            if (first)
            {
                newObjects.add(parsed);
                newPaths.add(path);
            }
            else if (before == null)
                listener.onNewFile(parsed, path, true);
            else
                listener.onChangedFile(parsed, path);
        }
        if (first)
            listener.onNewFiles(newObjects, newPaths, true);
        for (String path : new ArrayList<String>(seen.keySet()))
        {
            if (!present.contains(path))
            {
                seen.remove(path);
                listener.onDeletedFile(path);
            }
        }
    }

    private void collect(String dir, Set<String> result)
    {
        Set<?> paths = servletContext.getResourcePaths(dir);
        if (paths == null)
            return;
        for (Object o : paths)
        {
            String path = (String) o;
            if (path.startsWith("/WEB-INF/classes/") || path.startsWith("/WEB-INF/lib/"))
                continue;
            if (path.endsWith("/"))
                collect(path, result);
            else
                result.add(path);
        }
    }

    private long lastModified(String path)
    {
        String real = servletContext.getRealPath(path);
        if (real != null)
            return new File(real).lastModified();
        try
        {
            URL url = servletContext.getResource(path);
            return url == null ? 0 : url.openConnection().getLastModified();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /** Parses a file and returns the typed view of its portlet, book or page element, or null. */
    private XmlObject parse(String path, String extension)
    {
        String name = extension.substring(1);
        try
        {
            InputStream in = servletContext.getResourceAsStream(path);
            if (in == null)
                return null;
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setExpandEntityReferences(false);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Element found = find(factory.newDocumentBuilder().parse(in).getDocumentElement(), name);
                if (found == null)
                    debug.out("No <" + name + "> element in " + path);
                return found == null ? null : NetuixType.wrap(found);
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            debug.out("Cannot parse " + path, e);
            return null;
        }
    }

    private static Element find(Element e, String name)
    {
        String local = e.getLocalName();
        if (name.equals(local) || ("portlet".equals(name) && "javaPortlet".equals(local)))
            return e;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                Element found = find((Element) n, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
