// Stand-in for the portal framework's Faces content runner (host code, not part of this project).
package com.bea.portlet.adapter.faces;

import com.bea.portlet.adapter.faces.context.FacesContextImpl;
import com.bea.portlet.adapter.scopedcontent.PersistedRequestAttributes;
import com.bea.portlet.adapter.scopedcontent.ScopedContentStub;

import java.io.IOException;
import java.util.Map;

import javax.faces.context.FacesContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.beehive.netui.core.urls.URLRewriter;
import org.apache.beehive.netui.core.urls.URLRewriterService;
import org.apache.beehive.netui.pageflow.scoping.internal.ScopedRequestImpl;

/**
 * Runs a Faces portlet's view (a page in the web application) inside the portlet's scope, with a
 * {@link FacesContextImpl} current. A render includes the view. An action includes the view
 * captured, with the posted parameters: the view handles them and names the next view by
 * forwarding through the request's dispatcher or setting request attribute
 * {@link ScopedContentStub#FORWARD_ATTRIBUTE} (a ".do" target runs a page flow action); that
 * navigation goes through the caller's {@link ExecuteRequestDispatcher}. The event mappings
 * (action to event name) are on request attribute {@link #EVENT_MAPPINGS_ATTRIBUTE}.
 */
public class FacesContentStub extends ScopedContentStub
{
    /** Request attribute holding the registered action-to-event-name map. */
    public static final String EVENT_MAPPINGS_ATTRIBUTE = "com.bea.portlet.adapter.faces.eventMappings";

    /** Carries out Faces navigation for the caller. */
    public interface ExecuteRequestDispatcher
    {
        void forward(FacesContext facesContext, RequestDispatcher dispatcher, String uri, ServletRequest request,
                     ServletResponse response) throws ServletException, IOException;
    }

    private Map<String, String> eventMappings;

    public FacesContentStub(URLRewriter rewriter)
    {
        super(rewriter);
    }

    public void registerFacesEventMappings(Map<String, String> mappings)
    {
        eventMappings = mappings;
    }

    public FacesRequest getFacesRequest(HttpServletRequest request, String contentURI, String scopeKey)
    {
        return new FacesRequest(request, contentURI, scopeKey);
    }

    public FacesResponse getFacesResponse(ServletContext servletContext, FacesRequest request, HttpServletResponse response)
    {
        return new FacesResponse(response);
    }

    /** Includes the request's view into the response. */
    public void render(ServletContext servletContext, FacesRequest request, FacesResponse response)
        throws ServletException, IOException
    {
        FacesContextImpl context = new FacesContextImpl(servletContext, request, response);
        try
        {
            PersistedRequestAttributes.restore(request, String.valueOf(request.getScopeKey()), request);
            request.setAttribute(EVENT_MAPPINGS_ATTRIBUTE, eventMappings);
            include(servletContext, request.getContentURI(), request, response, context);
        }
        finally
        {
            request.removeAttribute(EVENT_MAPPINGS_ATTRIBUTE);
            context.release();
        }
    }

    /**
     * Runs the posted action of the view and carries out its navigation or redirect; a failure
     * comes as an IOException with the ServletException as cause.
     */
    public void processAction(ServletContext servletContext, FacesRequest request, FacesResponse response,
                              ExecuteRequestDispatcher executor) throws IOException
    {
        try
        {
            doProcessAction(servletContext, request, response, executor);
        }
        catch (ServletException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    private void doProcessAction(ServletContext servletContext, final FacesRequest request, FacesResponse response,
                                 ExecuteRequestDispatcher executor) throws ServletException, IOException
    {
        FacesContextImpl context = new FacesContextImpl(servletContext, request, response);
        final String view = request.getContentURI();
        String next;
        request.setCapturing(true);
        response.setCapturing(true);
        try
        {
            request.setAttribute(EVENT_MAPPINGS_ATTRIBUTE, eventMappings);
            request.setAttribute(CAPTURE_ATTRIBUTE, Boolean.TRUE);
            include(servletContext, view, request, response, context);
            next = request.getCapturedForward();
            if (next == null)
                next = (String) request.getAttribute(FORWARD_ATTRIBUTE);
        }
        finally
        {
            request.removeAttribute(EVENT_MAPPINGS_ATTRIBUTE);
            request.removeAttribute(CAPTURE_ATTRIBUTE);
            request.removeAttribute(FORWARD_ATTRIBUTE);
            request.setCapturing(false);
            response.setCapturing(false);
        }
        try
        {
            if (response.getError() != null)
                throw new ServletException("View " + view + " failed: " + response.getError());
            if (response.isRedirect())
                response.setRedirectURL(response.getRedirectURI());
            else if (next != null)
            {
                final String target = ScopedRequestImpl.resolve(view, next);
                RequestDispatcher navigate = new RequestDispatcher()
                {
                    public void forward(ServletRequest req, ServletResponse res)
                    {
                        request.setContentURI(target);
                    }

                    public void include(ServletRequest req, ServletResponse res)
                    {
                        request.setContentURI(target);
                    }
                };
                executor.forward(context, navigate, next, request, response);
            }
            PersistedRequestAttributes.save(request, String.valueOf(request.getScopeKey()), request.getSetAttributes(),
                                            new PersistedRequestAttributes.Strategy());
        }
        finally
        {
            context.release();
        }
    }

    private void include(ServletContext servletContext, String view, FacesRequest request, HttpServletResponse response,
                         FacesContextImpl context) throws ServletException, IOException
    {
        RequestDispatcher dispatcher = servletContext.getRequestDispatcher(view);
        if (dispatcher == null)
            throw new ServletException("No Faces view at " + view);
        URLRewriter old = URLRewriterService.getURLRewriter(request);
        URLRewriterService.registerURLRewriter(request, rewriter);
        try
        {
            dispatcher.include(request, response);
        }
        finally
        {
            URLRewriterService.registerURLRewriter(request, null);
            URLRewriterService.registerURLRewriter(request, old);
        }
    }
}
