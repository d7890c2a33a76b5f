/*
 * Runs page flow portlets in the WSRP producer by handing each markup and action request to the
 * portal's scoped content adapter. newPortletState restores the page last shown from the request's
 * "_next" parameter into a PageflowPortletState. render and invokeAction both build a
 * PageflowUrlRewriter through createWsrpUrlRewriter, fill a RequestState from the window mode and
 * that state, and call the adapter obtained from AdapterFactory. invokeAction writes the resulting
 * page, any redirect target and the response headers back, so the next request starts from the
 * page the action chose. Any failure inside the adapter reaches the caller as an
 * OperationFailedException.
 */
package com.bea.wsrp.producer.adapter.pageflow;

import com.bea.p13n.util.debug.Debug;
import com.bea.portlet.adapter.scopedcontent.AdapterFactory;
import com.bea.portlet.adapter.scopedcontent.RequestState;
import com.bea.portlet.adapter.scopedcontent.ResponseState;
import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.model.IPortletContext;
import com.bea.wsrp.model.markup.INavigationalContext;
import com.bea.wsrp.model.markup.IRuntimeContext;
import com.bea.wsrp.model.markup.IUrlTemplates;
import com.bea.wsrp.model.markup.PortletStateChange;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterAdapter;
import com.bea.wsrp.producer.adapter.struts.AbstractStrutsPortletAdapter;
import com.bea.wsrp.producer.adapter.struts.AbstractStrutsPortletState;
import com.bea.wsrp.producer.container.BasePortletState;
import com.bea.wsrp.producer.container.ContextAdapter;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.descriptor.WindowMode;
import com.bea.wsrp.util.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.beehive.netui.core.urls.URLRewriter;
import org.apache.struts.action.ActionForm;

/**
 * Adapter for page flow portlets: the mode's content URI names the page flow (.jpf) and its action
 * names the begin action. Rendering and actions run through the portal's scoped content stub, with
 * a {@link PageflowUrlRewriter} for the URLs, as the Struts adapter does for Struts modules.
 */
public class PageflowPortletAdapter extends AbstractStrutsPortletAdapter
{
    /**
     * render and invokeAction print their trace only when debug.ON is set, but caught failures are
     * printed through it in every case.
     */
    private static final Debug debug = Debug.getInstance(PageflowPortletAdapter.class);

    /**
     * Shared, empty listen-to list for actions; never modified.
     */
    private static final ArrayList EMPTY_LIST = new ArrayList(0);

    @Override
    public ContextAdapter getContextAdapter()
    {
        // The rewriter made by createWsrpUrlRewriter does not use this context adapter; it is
        // built with none.
        return ContextAdapter.Factory.getDefaultContextAdapter(this);
    }

    @Override
    protected AbstractStrutsPortletState newPortletState(PortletDescriptor portletDescriptor,
                                                         GetMarkupRequest getMarkupRequest,
                                                         INavigationalContext updatedState,
                                                         PortletStateChange portletStateChange,
                                                         HttpServletRequest httpRequest)
        throws IOException
    {
        // the page last shown comes back as "_next" in the navigational state
        String contentUri = httpRequest.getParameter(AbstractStrutsPortletState.NEXT);
        // contentUri is null when the consumer sent no "_next" value, and the state then starts
        // with no current page.
        return new PageflowPortletState(portletDescriptor, getMarkupRequest, updatedState, portletStateChange, contentUri);
    }

    /**
     * Renders the page flow named by the mode's content URI, passing along the current page and
     * the action form that the state holds.
     */
    @Override
    protected void render(ServletContext servletContext, HttpServletRequest httpRequest,
                          HttpServletResponse httpResponse, WindowMode mode, String scopeKey,
                          String namespacePrefix, IPortletContext portletContext, IRuntimeContext runtimeContext,
                          AbstractStrutsPortletState portletState, IUrlTemplates templates)
        throws IOException, ServletException
    {
        if (debug.ON)
        {
            debug.out("Page flow: " + mode.getContentUri());
            debug.out("Current content URI: " + portletState.getCurrentContentUri());
        }
        // The templates reach the rewriter only when getProducerRewritesUrls is true for this
        // servlet context; otherwise it gets null.
        IUrlTemplates producerRewriteTemplates = getProducerRewritesUrls(servletContext) ? templates : null;
        WsrpUrlRewriterAdapter urlRewriter = createWsrpUrlRewriter(servletContext, httpRequest, httpResponse, null,
                producerRewriteTemplates, portletState, mode);

        RequestState requestState = new RequestState();
        // A mode without an action starts the page flow at its "begin" action.
        requestState.setAction(null == mode.getAction() ? "begin" : mode.getAction());
        requestState.setCurrentContentUri(portletState.getCurrentContentUri());
        requestState.setUri(mode.getContentUri());
        requestState.setRefreshAction(null);
        // The namespace prefix scopes the request while scopeKey keys the persisted state;
        // invokeAction takes both from the portlet state instead of from parameters.
        requestState.setScopeKey(namespacePrefix);
        requestState.setPersistedStateScopeKeyOverride(scopeKey);
        try
        {
            // The rewriter is cast to the URLRewriter type that AdapterFactory takes, which holds
            // because createWsrpUrlRewriter here returns a PageflowUrlRewriter.
            AdapterFactory.getInstance((URLRewriter) urlRewriter).render(httpRequest, httpResponse, servletContext,
                    requestState, false, portletState.getRemoteActionForm(), true, true);
        }
        catch (Throwable t)
        {
            // Every Throwable, errors included, is printed and rethrown as
            // OperationFailedException with the original as its cause.
            debug.out(t);
            throw new OperationFailedException(t.getMessage(), t);
        }
    }

    /**
     * Runs one action of the page flow and returns the same state object, updated with the
     * outcome.
     */
    @Override
    protected AbstractStrutsPortletState invokeAction(AbstractStrutsPortletState portletState,
                                                      HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                                                      ServletContext servletContext, WindowMode mode, String action,
                                                      IUrlTemplates templates, ActionForm form)
        throws ServletException, OperationFailedException
    {
        // The action arrives encoded and is decoded with the response's character encoding; a null
        // action is passed on unchanged.
        if (action != null)
            action = HttpUtils.decodeString(action, httpResponse.getCharacterEncoding());

        IUrlTemplates producerRewriteTemplates = getProducerRewritesUrls(servletContext) ? templates : null;
        WsrpUrlRewriterAdapter urlRewriter = createWsrpUrlRewriter(servletContext, httpRequest, httpResponse, null,
                producerRewriteTemplates, portletState, mode);

        RequestState requestState = new RequestState();
        requestState.setAction(action);
        requestState.setCurrentContentUri(portletState.getCurrentContentUri());
        // render sets no listen-to list, while every action gets the shared empty one.
        requestState.setListenTo(EMPTY_LIST);
        requestState.setUri(mode.getContentUri());
        requestState.setRefreshAction(null);
        requestState.setScopeKey(portletState.getNamespacePrefix());
        // The form given by the caller goes to the adapter as the forwarded form.
        requestState.setForwardedForm(form);
        requestState.setPersistedStateScopeKeyOverride(portletState.getScopeKey());

        if (debug.ON)
            debug.out("Action " + action + " on page flow " + mode.getContentUri());
        try
        {
            // The response state drives the updates below; setCurrentContentUri also writes the
            // page into the navigational state as "_next", which is where newPortletState reads it
            // on the next request.
            ResponseState responseState = AdapterFactory.getInstance((URLRewriter) urlRewriter)
                    .processAction(httpRequest, httpResponse, servletContext, requestState, true);
            // the page the action forwarded to; on a redirect it is the redirect target
            portletState.setCurrentContentUri(responseState.getCurrentContentUri());
            // On a redirect the same URI is kept both as the current page and as the redirect URL.
            if (responseState.isRedirect())
                portletState.setRedirectUrl(responseState.getCurrentContentUri());
            // The action form is cleared from the state once the action has run; render passes
            // whatever form the state holds at that point.
            portletState.setRemoteActionForm(null);
            // Headers produced by the adapter are copied onto the servlet response through
            // transferHeaders.
            transferHeaders(responseState.getResponseHeaders(), httpResponse);
        }
        catch (Throwable t)
        {
            debug.out(t);
            throw new OperationFailedException(t.getMessage(), t);
        }
        return portletState;
    }

    /**
     * Only the templates, which may be null, and the state reach the rewriter; servletContext,
     * request, response, contextAdapter and mode go unused.
     */
    @Override
    public WsrpUrlRewriterAdapter createWsrpUrlRewriter(ServletContext servletContext, HttpServletRequest request,
                                                        HttpServletResponse response, ContextAdapter contextAdapter,
                                                        IUrlTemplates producerRewriteTemplates,
                                                        BasePortletState portletState, WindowMode mode)
    {
        return new PageflowUrlRewriter(producerRewriteTemplates, portletState);
    }

    /**
     * The state of a page flow portlet; it adds nothing to the Struts state.
     */
    private static final class PageflowPortletState extends AbstractStrutsPortletState
    {
        /**
         * The content URI becomes the state's current page without being written back into the
         * navigational state.
         */
        PageflowPortletState(PortletDescriptor portletDescriptor, GetMarkupRequest getMarkupRequest,
                             INavigationalContext currentState, PortletStateChange portletStateChange,
                             String contentUri)
            throws IOException
        {
            super(portletDescriptor, getMarkupRequest, currentState, portletStateChange, contentUri);
        }
    }
}
