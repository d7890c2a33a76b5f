// Stand-in for the application server's HTTP server (virtual host) (host code, not part of this project).
package weblogic.servlet.internal;

/**
 * An HTTP server and the web application contexts it serves.
 */
public final class HttpServer
{
    private final ServletContextManager contexts = new ServletContextManager();

    HttpServer()
    {
    }

    public ServletContextManager getServletContextManager()
    {
        return contexts;
    }
}
