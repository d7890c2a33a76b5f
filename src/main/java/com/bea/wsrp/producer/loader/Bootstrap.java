package com.bea.wsrp.producer.loader;

import com.bea.netuix.poller.FilePoller;

import java.util.Map;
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
    /** How often the files are checked for changes. */
    private static final long POLL_INTERVAL_MILLIS = 10000;

    /** One poller per web application; later calls for the same context do nothing. */
    private static final Map<ServletContext, FilePoller> pollers = new WeakHashMap<ServletContext, FilePoller>();

    private Bootstrap()
    {
    }

    public static synchronized void bootstrap(ServletContext servletContext) throws ServletException
    {
        if (pollers.containsKey(servletContext))
            return;
        PortletLoader loader = new DefaultPortletLoader();
        loader.init(servletContext);
        FilePoller poller = new FilePoller(servletContext, POLL_INTERVAL_MILLIS);
        poller.addListener(new DotPortletListener(servletContext, loader));
        poller.addListener(new DotPageListener(servletContext));
        poller.addListener(new DotBookListener(servletContext));
        pollers.put(servletContext, poller);
        poller.start();
    }
}
