// Stand-in for the application server's request entry into a web application (host code, not part of this project).
package weblogic.servlet.internal;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.security.service.SecurityServiceManager;

/**
 * First filter of the web app (dispatchers REQUEST, FORWARD, INCLUDE): wraps Jetty's request and
 * response in ServletRequestImpl and ServletResponseImpl, unless a ServletRequestImpl of this
 * context is already there, and clears the thread's pushed subjects when the request ends.
 * <p>
 * How the code gets a WebAppServletContext: the launcher deploys the web app as
 * HostWebAppContext, whose Jetty servlet context object is a WebAppServletContext. So
 * getServletContext() of servlets, filters, listeners and sessions, and
 * WebService.defaultHttpServer().getServletContextManager().getContextForContextPath(path), all
 * return it; init fails if the web app was deployed otherwise.
 */
public class HostFilter implements Filter
{
    private WebAppServletContext context;

    public void init(FilterConfig config) throws ServletException
    {
        if (!(config.getServletContext() instanceof WebAppServletContext))
        {
            throw new ServletException("Deploy this web application with " + HostWebAppContext.class.getName());
        }
        context = (WebAppServletContext) config.getServletContext();
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        ServletRequestImpl current = ServletRequestImpl.getOriginalRequest(request);
        if (!(request instanceof HttpServletRequest) || (current != null && current.getContext() == context))
        {
            chain.doFilter(request, response);
            return;
        }
        try
        {
            chain.doFilter(new ServletRequestImpl((HttpServletRequest) request, context),
                           new ServletResponseImpl((HttpServletResponse) response));
        }
        finally
        {
            if (current == null)
            {
                SecurityServiceManager.clearSubjects();
            }
        }
    }

    public void destroy()
    {
        context = null;
    }
}
