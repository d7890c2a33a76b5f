// Stand-in for the page-flow library's scoped request (unserved library, small working replacement).
package org.apache.beehive.netui.pageflow.scoping.internal;

import org.apache.beehive.netui.pageflow.scoping.ScopedRequest;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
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
 * {@link #getRequestDispatcher} instead of doing it (includes still run). A parameter named with the
 * scope key as prefix (as the scope's URL rewriter writes names) is seen under its plain name.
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

    @SuppressWarnings("unchecked")
    public Map<String, String[]> getParameterMap()
    {
        Map<String, String[]> outer = super.getParameterMap();
        Map<String, String[]> map = new LinkedHashMap<String, String[]>(outer);
        String prefix = String.valueOf(scopeKey);
        for (Map.Entry<String, String[]> e : outer.entrySet())
            if (e.getKey().startsWith(prefix) && e.getKey().length() > prefix.length())
                map.put(e.getKey().substring(prefix.length()), e.getValue());
        return map;
    }

    public String[] getParameterValues(String name)
    {
        return getParameterMap().get(name);
    }

    public String getParameter(String name)
    {
        String[] values = getParameterValues(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    public Enumeration<String> getParameterNames()
    {
        return Collections.enumeration(getParameterMap().keySet());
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
