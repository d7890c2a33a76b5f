// Stand-in for the application server's servlet HTTP transport of web services (host code, not part of this project).
package weblogic.wsee.connection.transport.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HTTP exchange a SOAP message came in on.
 */
public class HttpServerTransport
{
    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public HttpServerTransport(HttpServletRequest request, HttpServletResponse response)
    {
        this.request = request;
        this.response = response;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public HttpServletResponse getResponse()
    {
        return response;
    }
}
