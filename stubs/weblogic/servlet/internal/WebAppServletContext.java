// Stand-in for the application server's web application servlet context (host code, not part of this project).
package weblogic.servlet.internal;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jetty.webapp.WebAppContext;

import weblogic.servlet.internal.session.SessionContext;

/**
 * The servlet context of a web application. It IS Jetty's servlet context of the web app (see
 * HostWebAppContext), so every getServletContext() in the app (servlets, filters, listeners,
 * sessions) returns this type.
 */
public class WebAppServletContext extends WebAppContext.Context
{
    private SessionContext sessionContext;

    public WebAppServletContext(WebAppContext webApp)
    {
        webApp.super();
        WebService.defaultHttpServer().getServletContextManager().add(this);
    }

    public HttpServer getServer()
    {
        return WebService.defaultHttpServer();
    }

    /** As in the application server, a path without a leading '/' is read from the web app root. */
    public URL getResource(String path) throws MalformedURLException
    {
        return super.getResource(path != null && !path.startsWith("/") ? "/" + path : path);
    }

    /** The sessions of this web application. */
    public synchronized SessionContext getSessionContext()
    {
        if (sessionContext == null)
        {
            sessionContext = new SessionContext(this);
        }
        return sessionContext;
    }
}
