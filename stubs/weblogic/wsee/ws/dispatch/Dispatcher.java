// Stand-in for the application server's web-service request dispatcher (host code, not part of this project).
package weblogic.wsee.ws.dispatch;

import weblogic.wsee.connection.Connection;
import weblogic.wsee.ws.WsPort;

/**
 * Where a request is dispatched: its port (a handler may switch it) and its connection.
 */
public class Dispatcher
{
    private WsPort wsPort;
    private final Connection connection;

    public Dispatcher(WsPort wsPort, Connection connection)
    {
        this.wsPort = wsPort;
        this.connection = connection;
    }

    public WsPort getWsPort()
    {
        return wsPort;
    }

    public void setWsPort(WsPort wsPort)
    {
        this.wsPort = wsPort;
    }

    public Connection getConnection()
    {
        return connection;
    }
}
