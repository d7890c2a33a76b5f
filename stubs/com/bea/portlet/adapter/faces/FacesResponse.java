// Stand-in for the portal framework's Faces content response (host code, not part of this project).
package com.bea.portlet.adapter.faces;

import javax.servlet.http.HttpServletResponse;

import org.apache.beehive.netui.pageflow.scoping.internal.ScopedResponseImpl;

/** The scoped response of a Faces portlet, with the redirect or failure of its last action. */
public class FacesResponse extends ScopedResponseImpl
{
    private String redirectURL;
    private Throwable exceptionCause;

    public FacesResponse(HttpServletResponse response)
    {
        super(response, false);
    }

    public String getRedirectURL() { return redirectURL; }
    public void setRedirectURL(String redirectURL) { this.redirectURL = redirectURL; }
    public Throwable getExceptionCause() { return exceptionCause; }
    public void setExceptionCause(Throwable cause) { this.exceptionCause = cause; }
}
