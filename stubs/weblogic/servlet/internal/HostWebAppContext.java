// Stand-in for the application server's web application deployment (host code, not part of this project).
package weblogic.servlet.internal;

import org.eclipse.jetty.webapp.WebAppContext;

/**
 * A Jetty web application whose servlet context is a {@link WebAppServletContext}. The launcher
 * deploys the producer with this class instead of Jetty's WebAppContext.
 */
public class HostWebAppContext extends WebAppContext
{
    public HostWebAppContext(String webApp, String contextPath)
    {
        super(webApp, contextPath);
        _scontext = new WebAppServletContext(this);
    }
}
