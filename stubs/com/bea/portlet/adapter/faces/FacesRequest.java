// Stand-in for the portal framework's Faces content request (host code, not part of this project).
package com.bea.portlet.adapter.faces;

import javax.servlet.http.HttpServletRequest;

import org.apache.beehive.netui.pageflow.scoping.internal.ScopedRequestImpl;

/** The scoped request of a Faces portlet: it knows the view (content URI) being shown. */
public class FacesRequest extends ScopedRequestImpl
{
    private String contentURI;

    public FacesRequest(HttpServletRequest request, String contentURI, Object scopeKey)
    {
        super(request, scopeKey);
        this.contentURI = contentURI;
    }

    /** The context-relative view. */
    public String getContentURI()
    {
        return contentURI;
    }

    public void setContentURI(String contentURI)
    {
        this.contentURI = contentURI;
    }

    /** Makes the request look forwarded to a context-relative URI. */
    public void setUpForForward(String uri)
    {
        setForwardedURI(uri);
    }
}
