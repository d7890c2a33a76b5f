// Stand-in for the portal framework's Struts request processor (host code, not part of this project).
package com.bea.struts.adapter;

import com.bea.portlet.adapter.scopedcontent.ScopedContentStub;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.RequestProcessor;

/**
 * Struts request processor for portlet content: while a portlet action runs captured (request
 * attribute {@link ScopedContentStub#CAPTURE_ATTRIBUTE}), a forward is not done but reported as
 * the page to show next. Set it in struts-config.xml:
 * {@code <controller processorClass="com.bea.struts.adapter.ScopedRequestProcessor"/>}.
 */
public class ScopedRequestProcessor extends RequestProcessor
{
    protected void doForward(String uri, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        if (request.getAttribute(ScopedContentStub.CAPTURE_ATTRIBUTE) != null)
            request.setAttribute(ScopedContentStub.FORWARD_ATTRIBUTE, uri);
        else
            super.doForward(uri, request, response);
    }
}
