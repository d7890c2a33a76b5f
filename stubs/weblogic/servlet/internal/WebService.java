// Stand-in for the application server's web container service (host code, not part of this project).
package weblogic.servlet.internal;

/**
 * Entry to the web container: this host has one HTTP server.
 */
public final class WebService
{
    private static final HttpServer DEFAULT = new HttpServer();

    public static HttpServer defaultHttpServer()
    {
        return DEFAULT;
    }
}
