// Stand-in for the portal framework's scoped-content factory (host code, not part of this project).
package com.bea.portlet.adapter.scopedcontent;

import org.apache.beehive.netui.core.urls.URLRewriter;

/** Hands out scoped-content stubs that write their URLs through a given rewriter. */
public class AdapterFactory
{
    public static ScopedContentStub getInstance(URLRewriter rewriter)
    {
        return new ScopedContentStub(rewriter);
    }
}
