// Stand-in for the page-flow library's URL rewriter (unserved library, small working replacement).
package org.apache.beehive.netui.core.urls;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** Rewrites the URLs and form field names that scoped content writes into its markup. */
public abstract class URLRewriter
{
    private boolean allowOtherRewriters = true;

    /** False to keep other rewriters from being registered on a request after this one. */
    public void setAllowOtherRewriters(boolean allow)
    {
        allowOtherRewriters = allow;
    }

    public boolean getAllowOtherRewriters()
    {
        return allowOtherRewriters;
    }

    /** The prefix for a form field or parameter name in the current scope. */
    public abstract String getNamePrefix(ServletContext servletContext, ServletRequest request, String name);

    /** Rewrites the URI in place. */
    public abstract void rewriteURL(ServletContext servletContext, ServletRequest request, ServletResponse response,
                                    MutableURI url, URLType type, boolean needsToBeSecure);
}
