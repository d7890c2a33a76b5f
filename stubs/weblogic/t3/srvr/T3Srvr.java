// Stand-in for the application server's server instance (host code, not part of this project).
package weblogic.t3.srvr;

import org.eclipse.jetty.server.Server;

import weblogic.servlet.internal.WebAppServletContext;
import weblogic.servlet.internal.WebService;

/**
 * The running server; its run state follows the Jetty server of the deployed web applications.
 */
public final class T3Srvr
{
    public static final int SHUTDOWN = 0;
    public static final int STARTING = 1;
    public static final int RUNNING = 2;

    private static final T3Srvr INSTANCE = new T3Srvr();

    private T3Srvr()
    {
    }

    public static T3Srvr getT3Srvr()
    {
        return INSTANCE;
    }

    /** RUNNING once a Jetty server serving a web app has started, STARTING while it starts, else SHUTDOWN. */
    public int getRunState()
    {
        int state = SHUTDOWN;
        for (WebAppServletContext context : WebService.defaultHttpServer().getServletContextManager().getContexts())
        {
            Server server = context.getContextHandler().getServer();
            if (server != null && server.isStarted())
            {
                return RUNNING;
            }
            if (server != null && server.isStarting())
            {
                state = STARTING;
            }
        }
        return state;
    }
}
