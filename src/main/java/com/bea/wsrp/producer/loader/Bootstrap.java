/*
 * Sets up loading for a web application once: it initialises a portlet loader, registers the
 * .portlet, .page and .book listeners on that application's file poller, and then starts the
 * poller.
 */
package com.bea.wsrp.producer.loader;

import com.bea.netuix.poller.FilePoller;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Starts loading the web application's .portlet, .page and .book files into the repositories, and
 * watching them for changes, through the framework's file poller. Portlets load first, since pages
 * name the portlets they show.
 */
public final class Bootstrap
{
    /** The web applications already started; later calls for them do nothing. */
    private static final Set<ServletContext> started = Collections.newSetFromMap(new WeakHashMap<ServletContext, Boolean>());

    private Bootstrap()
    {
    }

    /**
     * synchronized so that two threads bootstrapping the same application cannot both pass the
     * check and register every listener twice.
     */
    public static synchronized void bootstrap(ServletContext servletContext) throws ServletException
    {
        // add is false for a context already started. The set holds contexts through WeakHashMap
        // keys, so an application that goes away does not stay in it.
        if (!started.add(servletContext))
            return;
        PortletLoader loader = new DefaultPortletLoader();
        // The loader is initialised before the poller starts because the portlet listener hands
        // each file to it.
        loader.init(servletContext);
        FilePoller poller = FilePoller.getInstance(servletContext);
        poller.addListener(new DotPortletListener(servletContext, loader));
        poller.addListener(new DotPageListener(servletContext));
        poller.addListener(new DotBookListener(servletContext));
        poller.start();
    }
}
