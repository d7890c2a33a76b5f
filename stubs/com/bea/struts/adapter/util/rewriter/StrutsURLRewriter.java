// Stand-in for the portal framework's Struts URL rewriter (host code, not part of this project).
package com.bea.struts.adapter.util.rewriter;

import java.net.URISyntaxException;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.beehive.netui.core.urls.MutableURI;
import org.apache.beehive.netui.core.urls.URLRewriter;
import org.apache.beehive.netui.core.urls.URLType;

/**
 * Rewrites the URLs and field names written by Struts pages; rewriters may be chained. As a
 * {@link URLRewriter} it maps the URL kinds onto its string kinds.
 */
public abstract class StrutsURLRewriter extends URLRewriter
{
    public static final String ACTION_SECURE = "action-secure";
    public static final String ACTION_UNSECURE = "action-unsecure";
    public static final String RESOURCE_SECURE = "resource-secure";
    public static final String RESOURCE_UNSECURE = "resource-unsecure";

    private StrutsURLRewriter next;

    /** Returns the name as the page must write it. */
    public abstract String rewriteName(ServletContext context, ServletRequest request, String name);

    /** Returns the URL as the page must write it; the type is one of the constants. */
    public abstract String rewriteURL(ServletContext context, ServletRequest request, ServletResponse response,
                                      String url, String type);

    /** The rewriter applied after this one, or null. */
    public StrutsURLRewriter getNextRewriter()
    {
        return next;
    }

    public String getNamePrefix(ServletContext context, ServletRequest request, String name)
    {
        String rewritten = rewriteName(context, request, name);
        return rewritten.endsWith(name) ? rewritten.substring(0, rewritten.length() - name.length()) : "";
    }

    public void rewriteURL(ServletContext context, ServletRequest request, ServletResponse response, MutableURI url,
                           URLType type, boolean needsToBeSecure)
    {
        String kind = URLType.ACTION.equals(type) ? (needsToBeSecure ? ACTION_SECURE : ACTION_UNSECURE)
                                                  : (needsToBeSecure ? RESOURCE_SECURE : RESOURCE_UNSECURE);
        String rewritten = rewriteURL(context, request, response, url.toString(), kind);
        try
        {
            url.setURI(rewritten, true);
        }
        catch (URISyntaxException e)
        {
            throw new IllegalArgumentException("Rewritten URL is not a URI: " + rewritten, e);
        }
    }
}
