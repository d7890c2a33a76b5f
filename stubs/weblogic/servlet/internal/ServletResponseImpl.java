// Stand-in for the application server's servlet response (host code, not part of this project).
package weblogic.servlet.internal;

import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.eclipse.jetty.server.Response;

/**
 * The container's response as the web application sees it (HostFilter puts it around Jetty's);
 * it can read back the headers set so far.
 */
public class ServletResponseImpl extends HttpServletResponseWrapper
{
    public ServletResponseImpl(HttpServletResponse response)
    {
        super(response);
    }

    /** The innermost ServletResponseImpl under response's wrappers, or null. */
    public static ServletResponseImpl getOriginalResponse(ServletResponse response)
    {
        while (!(response instanceof ServletResponseImpl) && response instanceof ServletResponseWrapper)
        {
            response = ((ServletResponseWrapper) response).getResponse();
        }
        return (ServletResponseImpl) (response instanceof ServletResponseImpl ? response : null);
    }

    /** The (first) value of a header set on the response, or null. */
    public String getHeader(String name)
    {
        ServletResponse response = getResponse();
        while (response instanceof ServletResponseWrapper)
        {
            response = ((ServletResponseWrapper) response).getResponse();
        }
        return response instanceof Response ? ((Response) response).getHeader(name) : null;
    }
}
