// Stand-in for the page-flow library's scoped request (unserved library, small working replacement).
package org.apache.beehive.netui.pageflow.scoping.internal;

import org.apache.beehive.netui.pageflow.scoping.ScopedRequest;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request given to scoped content. It remembers the attributes the content sets, can pose as
 * forwarded to another URI, and, while capturing, records a forward made through
 * {@link #getRequestDispatcher} instead of doing it (includes still run).
 */
public class ScopedRequestImpl extends HttpServletRequestWrapper implements ScopedRequest
{
    private final Object scopeKey;
    private final Map<String, Object> setAttributes = new LinkedHashMap<String, Object>();
    private String forwardedURI;
    private boolean capturing;
    private String capturedForward;

    public ScopedRequestImpl(HttpServletRequest request, Object scopeKey)
    {
        super(request);
        this.scopeKey = scopeKey;
    }

    public Object getScopeKey()
    {
        return scopeKey;
    }

    /** Makes the request look forwarded to a context-relative URI. */
    public void setForwardedURI(String uri)
    {
        forwardedURI = uri;
    }

    public String getServletPath()
    {
        return forwardedURI != null ? forwardedURI : super.getServletPath();
    }

    public String getPathInfo()
    {
        return forwardedURI != null ? null : super.getPathInfo();
    }

    public String getRequestURI()
    {
        return forwardedURI != null ? getContextPath() + forwardedURI : super.getRequestURI();
    }

    public void setCapturing(boolean capturing)
    {
        this.capturing = capturing;
    }

    /** The target of the forward recorded while capturing, as given (see {@link #resolve(String, String)}), or null. */
    public String getCapturedForward()
    {
        return capturedForward;
    }

    public void setCapturedForward(String uri)
    {
        capturedForward = uri;
    }

    /** The attributes set on this request and not removed since. */
    public Map<String, Object> getSetAttributes()
    {
        return setAttributes;
    }

    public void setAttribute(String name, Object value)
    {
        super.setAttribute(name, value);
        if (value == null)
            setAttributes.remove(name);
        else
            setAttributes.put(name, value);
    }

    public void removeAttribute(String name)
    {
        super.removeAttribute(name);
        setAttributes.remove(name);
    }

    public RequestDispatcher getRequestDispatcher(final String path)
    {
        final RequestDispatcher real = super.getRequestDispatcher(path);
        if (!capturing)
            return real;
        return new RequestDispatcher()
        {
            public void forward(ServletRequest request, ServletResponse response)
            {
                capturedForward = path;
            }

            public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException
            {
                real.include(request, response);
            }
        };
    }

    /** A path relative to the directory of a context-relative base path made context-relative. */
    public static String resolve(String base, String path)
    {
        if (path == null || path.startsWith("/") || path.indexOf(':') >= 0)
            return path;
        return base.substring(0, base.lastIndexOf('/') + 1) + path;
    }
}
