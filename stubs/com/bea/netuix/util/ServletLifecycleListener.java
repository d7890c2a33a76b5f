// Stand-in for the portal framework's servlet lifecycle listener (host code, not part of this project).
package com.bea.netuix.util;

import java.io.Serializable;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Told by {@link ServletLifecycleService} when the web application it was registered for starts,
 * restarts and stops. Each method does nothing unless overridden.
 */
public abstract class ServletLifecycleListener implements Serializable
{
    /** Called once the servlet context is up. */
    public void init(ServletContext servletContext) throws ServletException
    {
    }

    /** Called when the servlet context goes down. */
    public void destroy(ServletContext servletContext)
    {
    }
}
