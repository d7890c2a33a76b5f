// Stand-in for the portal framework's servlet lifecycle service (host code, not part of this project).
package com.bea.netuix.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;

/**
 * Keeps lifecycle listeners per servlet context. A listener added after the context started is
 * initialised at once; all listeners of a context are destroyed, last added first, when the
 * context stops. Declare this class as a {@code <listener>} in web.xml so it sees the stop.
 */
public class ServletLifecycleService implements ServletContextListener
{
    private static final String ATTR = ServletLifecycleService.class.getName() + ".listeners";

    /** Registers a listener for the servlet's context and calls its init. */
    public static void addServletLifecycleListener(GenericServlet servlet, ServletLifecycleListener listener)
        throws ServletException
    {
        addServletLifecycleListener(servlet.getServletContext(), listener);
    }

    /** Registers a listener for a context and calls its init. */
    public static void addServletLifecycleListener(ServletContext context, ServletLifecycleListener listener)
        throws ServletException
    {
        synchronized (ServletLifecycleService.class)
        {
            listeners(context).add(listener);
        }
        listener.init(context);
    }

    public void contextInitialized(ServletContextEvent event)
    {
        listeners(event.getServletContext());
    }

    public void contextDestroyed(ServletContextEvent event)
    {
        ServletContext context = event.getServletContext();
        List<ServletLifecycleListener> all = copy(context);
        for (int i = all.size() - 1; i >= 0; i--)
            all.get(i).destroy(context);
        synchronized (ServletLifecycleService.class)
        {
            context.removeAttribute(ATTR);
        }
    }

    @SuppressWarnings("unchecked")
    private static synchronized List<ServletLifecycleListener> listeners(ServletContext context)
    {
        List<ServletLifecycleListener> list = (List<ServletLifecycleListener>) context.getAttribute(ATTR);
        if (list == null)
        {
            list = new ArrayList<ServletLifecycleListener>();
            context.setAttribute(ATTR, list);
        }
        return list;
    }

    private static List<ServletLifecycleListener> copy(ServletContext context)
    {
        List<ServletLifecycleListener> list = listeners(context);
        synchronized (ServletLifecycleService.class)
        {
            return new ArrayList<ServletLifecycleListener>(list);
        }
    }
}
