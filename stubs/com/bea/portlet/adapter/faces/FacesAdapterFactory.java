// Stand-in for the portal framework's Faces content factory (host code, not part of this project).
package com.bea.portlet.adapter.faces;

import org.apache.beehive.netui.core.urls.URLRewriter;

/** Hands out Faces content stubs that write their URLs through a given rewriter. */
public class FacesAdapterFactory
{
    public static FacesContentStub getFacesContentStub(URLRewriter rewriter)
    {
        return new FacesContentStub(rewriter);
    }
}
