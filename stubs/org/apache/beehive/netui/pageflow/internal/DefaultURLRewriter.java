// Stand-in for the page-flow library's default URL rewriter (unserved library, small working replacement).
package org.apache.beehive.netui.pageflow.internal;

import org.apache.beehive.netui.core.urls.MutableURI;
import org.apache.beehive.netui.core.urls.URIContext;
import org.apache.beehive.netui.core.urls.URLRewriter;
import org.apache.beehive.netui.core.urls.URLType;

import java.net.URISyntaxException;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/** Leaves names unprefixed and only encodes the session into URLs, as the servlet container does. */
public class DefaultURLRewriter extends URLRewriter
{
    public String getNamePrefix(ServletContext servletContext, ServletRequest request, String name)
    {
        return "";
    }

    public void rewriteURL(ServletContext servletContext, ServletRequest request, ServletResponse response,
                           MutableURI url, URLType type, boolean needsToBeSecure)
    {
        if (response instanceof HttpServletResponse)
        {
            URIContext plain = new URIContext();
            plain.setUseAmpEntity(false);
            String encoded = ((HttpServletResponse) response).encodeURL(url.getURIString(plain));
            try
            {
                url.setURI(encoded, true);
            }
            catch (URISyntaxException e)
            {
                throw new IllegalArgumentException("Encoded URL is not a URI: " + encoded, e);
            }
        }
    }
}
