// Stand-in for the application server's start-up (host code, not part of this project): runs the
// producer web app and the UDDI registry on Jetty, bound to 127.0.0.1.
package host;

import java.io.File;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.ResourceCollection;

import weblogic.servlet.internal.HostWebAppContext;

/**
 * Starts the server: the web app of {@code wsrp.webapp} (default src/main/webapp) at
 * {@code wsrp.context} (default /wsrp), and the registry at /uddi, on port {@code wsrp.port}
 * (default 8080; 0 picks a free one). {@code wsrp.overlay} names a directory whose files stand in
 * for the web app's (e.g. src/main/webapp-registration: its producer config).
 */
public class Launcher
{
    public static Server start(int port) throws Exception
    {
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        String webappDir = System.getProperty("wsrp.webapp", "src/main/webapp");
        HostWebAppContext webapp = new HostWebAppContext(webappDir, System.getProperty("wsrp.context", "/wsrp"));
        if (System.getProperty("wsrp.overlay") != null)
            webapp.setBaseResource(new ResourceCollection(new String[] { System.getProperty("wsrp.overlay"), webappDir }));
        // the producer, the stand-ins and the libraries come from the launcher's class path
        webapp.setParentLoaderPriority(true);
        // the JSP compiler reads its class path from the web app's class loader
        webapp.setExtraClasspath(System.getProperty("java.class.path").replace(File.pathSeparatorChar, ';'));
        ServletContextHandler uddi = new ServletContextHandler();
        uddi.setContextPath("/uddi");
        uddi.addServlet(host.registry.UddiServlet.class, "/*").setInitOrder(1);

        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.setHandlers(new Handler[] { webapp, uddi });
        server.setHandler(contexts);
        // the host's own listen port, for the addresses the producer writes, known before the apps start
        connector.open();
        if (System.getProperty("wsrp.http.port") == null)
            System.setProperty("wsrp.http.port", String.valueOf(connector.getLocalPort()));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        Server server = start(Integer.getInteger("wsrp.port", 8080));
        System.out.println("WSRP producer: http://127.0.0.1:" + server.getConnectors()[0].getLocalPort()
                           + System.getProperty("wsrp.context", "/wsrp") + "/producer?WSDL");
        server.join();
    }
}
