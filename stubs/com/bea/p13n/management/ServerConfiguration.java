// Stand-in for the application server's configuration lookup (host code, not part of this project).
package com.bea.p13n.management;

/**
 * The server's listen ports: system properties {@code wsrp.http.port} (default 8080) and
 * {@code wsrp.https.port} (default the plain port plus one).
 */
public class ServerConfiguration
{
    /** Returns the configuration of the running server; the identity asking is not checked here. */
    public static Server getServer(Object kernelIdentity)
    {
        return new Server();
    }

    /** The server's plain listen port and its SSL settings. */
    public static class Server
    {
        public int getListenPort()
        {
            return Integer.getInteger("wsrp.http.port", 8080);
        }

        public SSL getSSL()
        {
            return new SSL(Integer.getInteger("wsrp.https.port", getListenPort() + 1));
        }
    }

    /** The server's SSL listen port. */
    public static class SSL
    {
        private final int port;

        SSL(int port)
        {
            this.port = port;
        }

        public int getListenPort()
        {
            return port;
        }
    }
}
