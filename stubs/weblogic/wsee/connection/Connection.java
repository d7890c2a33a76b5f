// Stand-in for the application server's web-service connection (host code, not part of this project).
package weblogic.wsee.connection;

import weblogic.wsee.connection.transport.servlet.HttpServerTransport;

/**
 * The connection of a web-service exchange and its transport.
 */
public class Connection
{
    private final HttpServerTransport transport;

    public Connection(HttpServerTransport transport)
    {
        this.transport = transport;
    }

    public HttpServerTransport getTransport()
    {
        return transport;
    }
}
