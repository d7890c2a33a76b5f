// Stand-in for the portal framework's default Struts URL rewriter (host code, not part of this project).
package com.bea.struts.adapter.util.rewriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/** Leaves names as they are and only encodes the session into URLs; passes both down the chain. */
public class DefaultStrutsURLRewriter extends StrutsURLRewriter
{
    public String rewriteName(ServletContext context, ServletRequest request, String name)
    {
        return getNextRewriter() == null ? name : getNextRewriter().rewriteName(context, request, name);
    }

    public String rewriteURL(ServletContext context, ServletRequest request, ServletResponse response, String url,
                             String type)
    {
        if (response instanceof HttpServletResponse)
            url = ((HttpServletResponse) response).encodeURL(url);
        return getNextRewriter() == null ? url : getNextRewriter().rewriteURL(context, request, response, url, type);
    }
}
