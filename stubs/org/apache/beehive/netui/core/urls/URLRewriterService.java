// Stand-in for the page-flow library's URL rewriter registry (unserved library, small working replacement).
package org.apache.beehive.netui.core.urls;

import java.net.URISyntaxException;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Finds the URL rewriter registered on a request, so that pages rendered inside a portlet can
 * write their URLs through it: {@code URLRewriterService.rewriteURL(application, request,
 * response, "next.do", URLType.ACTION)}.
 */
public class URLRewriterService
{
    private static final String ATTR = URLRewriterService.class.getName();

    /**
     * Registers a rewriter (null removes the current one). Refused, returning false, when the
     * current rewriter does not allow others.
     */
    public static boolean registerURLRewriter(ServletRequest request, URLRewriter rewriter)
    {
        URLRewriter current = getURLRewriter(request);
        if (rewriter != null && current != null && current != rewriter && !current.getAllowOtherRewriters())
            return false;
        // Only one rewriter is kept here, and a new one replaces the current one, whereas the
        // library's service adds each rewriter to the end of a list and applies every registered
        // rewriter in turn.
        request.setAttribute(ATTR, rewriter);
        return true;
    }

    public static URLRewriter getURLRewriter(ServletRequest request)
    {
        return (URLRewriter) request.getAttribute(ATTR);
    }

    /** Returns the rewritten URL, or the URL unchanged when no rewriter is registered. */
    public static String rewriteURL(ServletContext servletContext, ServletRequest request, ServletResponse response,
                                    String url, URLType type) throws URISyntaxException
    {
        URLRewriter rewriter = getURLRewriter(request);
        if (rewriter == null)
            return url;
        MutableURI uri = new MutableURI(url, true);
        rewriter.rewriteURL(servletContext, request, response, uri, type, request.isSecure());
        return uri.toString();
    }

    /** Returns the name with the registered rewriter's prefix. */
    public static String getScopedName(ServletContext servletContext, ServletRequest request, String name)
    {
        URLRewriter rewriter = getURLRewriter(request);
        return rewriter == null ? name : rewriter.getNamePrefix(servletContext, request, name) + name;
    }
}
