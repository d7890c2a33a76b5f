/*
 * Runs Struts portlets inside the WSRP producer. A portlet state is built from the request's
 * _module and _next parameters. For render and action calls, the code builds a Beehive
 * RequestState from the window mode and the portlet state, then hands it to the scoped-content
 * adapter that AdapterFactory returns for a fresh StrutsUrlRewriter. Both paths use the module
 * stored in the state and fall back to the window mode's content URI when none is stored. After an
 * action, the state takes the new content URI, the redirect URL, a cleared remote form and the
 * updated module, which later calls then read. Any Throwable from the adapter is logged and
 * rethrown as OperationFailedException.
 */
package com.bea.wsrp.producer.adapter.struts;

import com.bea.p13n.util.debug.Debug;
import com.bea.portlet.adapter.scopedcontent.AdapterFactory;
import com.bea.portlet.adapter.scopedcontent.RequestState;
import com.bea.portlet.adapter.scopedcontent.ResponseState;
import com.bea.struts.adapter.util.rewriter.StrutsURLRewriter;
import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.model.IPortletContext;
import com.bea.wsrp.model.markup.INavigationalContext;
import com.bea.wsrp.model.markup.IRuntimeContext;
import com.bea.wsrp.model.markup.IUrlTemplates;
import com.bea.wsrp.model.markup.PortletStateChange;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterAdapter;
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

import org.apache.struts.action.ActionForm;

/**
 * This class extends the AbstractStrutsPortletAdapter. <br>
 * See documentation for {@link StrutsPortletState}.
 * 
 * 
 */
public class StrutsPortletAdapter
        extends AbstractStrutsPortletAdapter
{
    private static final Debug debug = Debug
            .getInstance(StrutsPortletAdapter.class);

    /**
     * A shared empty list used as the listen-to list for every action request; nothing in this
     * class adds to it.
     */
    private final static ArrayList EMPTY_LIST = new ArrayList(0);

    @Override
    public ContextAdapter getContextAdapter()
    {
        return ContextAdapter.Factory.getDefaultContextAdapter(this);
    }

    @Override
    protected AbstractStrutsPortletState newPortletState(
            PortletDescriptor portletDescriptor,
            GetMarkupRequest getMarkupRequest,
            INavigationalContext updatedState,
            PortletStateChange portletStateChange,
            HttpServletRequest httpRequest) throws IOException
    {
        // _module is the parameter StrutsUrlRewriter writes onto action URLs. Either value is null
        // when the request lacks that parameter.
        String moduleName = httpRequest.getParameter("_module"); // $NON-NLS-1$
        String contentUri = httpRequest.getParameter("_next"); // $NON-NLS-1$

        return new StrutsPortletState(portletDescriptor, getMarkupRequest,
                updatedState, portletStateChange, contentUri, moduleName);
    }

    @Override
    protected void render(ServletContext servletContext,
            HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            WindowMode mode, String scopeKey, String namespacePrefix,
            IPortletContext portletContext, IRuntimeContext runtimeContext,
            AbstractStrutsPortletState portletState,
            IUrlTemplates templates
            ) throws IOException, ServletException
    {
        // The guard avoids building the debug strings when debugging is off.
        if (debug.ON)
        {
        	debug.out("Current content URI: " + portletState.getCurrentContentUri()); //$NON-NLS-1$
        	debug.out("Action: " + mode.getAction()); //$NON-NLS-1$
        }

        // If someone has already updated the modulename, use it!
        String moduleName = ((StrutsPortletState) portletState).getModule();
        // A module saved by an earlier action takes precedence; otherwise the mode's content URI
        // serves as the module.
        if (moduleName == null)
            moduleName = mode.getContentUri();

        // Hand the templates to the producer only if it rewrites the URLs;
        // otherwise the consumer rewrites them
        boolean producerRewritesUrls = getProducerRewritesUrls(servletContext);

        // With null templates the rewriter leaves URL templating to the consumer.
        IUrlTemplates producerRewriteTemplates = (producerRewritesUrls) ? templates
                : null;

        // The context adapter argument is null because createWsrpUrlRewriter here does not use it.
        WsrpUrlRewriterAdapter urlRewriter = createWsrpUrlRewriter(
                servletContext, httpRequest, httpResponse, null,
                producerRewriteTemplates, portletState, mode);

        RequestState beehiveRequestState = new RequestState();
        // A mode without an action renders with the action "begin".
        beehiveRequestState.setAction((null == mode.getAction() ? "begin" : mode.getAction()));
        beehiveRequestState.setCurrentContentUri(portletState
                .getCurrentContentUri());
        beehiveRequestState.setUri(mode.getContentUri());
        beehiveRequestState.setRefreshAction(null);
        // Render takes its scope values from the arguments, whereas invokeAction takes them from
        // the portlet state.
        beehiveRequestState.setScopeKey(namespacePrefix);
        beehiveRequestState.setModule(moduleName);
        beehiveRequestState.setPersistedStateScopeKeyOverride(scopeKey);

        try
        {
            // The cast holds because createWsrpUrlRewriter returns a StrutsUrlRewriter. An
            // override that returns another type would fail here, and the catch would wrap that
            // failure. The remote action form stored by the state is passed in for rendering.
            AdapterFactory.getInstance((StrutsURLRewriter) urlRewriter).render(
                    httpRequest, httpResponse, servletContext,
                    beehiveRequestState, false,
                    portletState.getRemoteActionForm(), true, true);
        }
        catch (Throwable t)
        {
            debug.out(t);
            throw new OperationFailedException(t.getMessage(), t);
        }
    }

    @Override
    public AbstractStrutsPortletState invokeAction(
            AbstractStrutsPortletState portletState,
            HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            ServletContext servletContext, WindowMode mode, String action,
            IUrlTemplates templates, ActionForm form)
            throws ServletException, OperationFailedException
    {

        // Decode the action with the response's character encoding
        if (action != null)
            action = HttpUtils.decodeString(action, httpResponse
                    .getCharacterEncoding());

        // If someone has already updated the modulename, use it!
        String moduleName = ((StrutsPortletState) portletState).getModule();
        if (moduleName == null)
            moduleName = mode.getContentUri();

        // Hand the templates to the producer only if it rewrites the URLs;
        // otherwise the consumer rewrites them
        boolean producerRewritesUrls = getProducerRewritesUrls(servletContext);

        IUrlTemplates producerRewriteTemplates = (producerRewritesUrls) ? templates
                : null;

        WsrpUrlRewriterAdapter urlRewriter = createWsrpUrlRewriter(
                servletContext, httpRequest, httpResponse, null,
                producerRewriteTemplates, portletState, mode);

        RequestState beehiveRequestState = new RequestState();
        beehiveRequestState.setAction(action);
        beehiveRequestState.setCurrentContentUri(portletState
                .getCurrentContentUri());
        // Action requests listen to no other portlets.
        beehiveRequestState.setListenTo(EMPTY_LIST);
        beehiveRequestState.setUri(mode.getContentUri());
        beehiveRequestState.setRefreshAction(null);
        beehiveRequestState.setScopeKey(portletState.getNamespacePrefix());
        // A form forwarded by the caller is handed to the action as its forwarded form.
        beehiveRequestState.setForwardedForm(form);
        beehiveRequestState.setModule(moduleName);
        beehiveRequestState.setPersistedStateScopeKeyOverride(portletState
                .getScopeKey());

        if (debug.ON)
        {
        	debug.out("Request: JPF      " + mode.getContentUri()); //$NON-NLS-1$
        	debug.out("         Action = " + action); //$NON-NLS-1$
        }
        
        try
        {
            ResponseState beehiveResponseState = AdapterFactory.getInstance(
                    (StrutsURLRewriter) urlRewriter).processAction(httpRequest,
                    httpResponse, servletContext, beehiveRequestState,
                    true);

            if(debug.ON)
            {
                debug.out("Response: isRedirect = " + beehiveResponseState.isRedirect());          //$NON-NLS-1$
                debug.out("          contentUri = " + beehiveResponseState.getCurrentContentUri());//$NON-NLS-1$
            }
            
            // The content URI the action ended on becomes the state's current URI, which the next
            // render reads.
            portletState.setCurrentContentUri(beehiveResponseState
                    .getCurrentContentUri());

            // For a redirect, the same content URI also becomes the state's redirect URL.
            if (beehiveResponseState.isRedirect())
            {
                portletState.setRedirectUrl(beehiveResponseState
                        .getCurrentContentUri());
            }

            // The remote form is cleared after every action, so a later render gets null from
            // getRemoteActionForm unless something sets it again.
            portletState.setRemoteActionForm(null);

            ((StrutsPortletState) portletState)
                    .setModule(beehiveResponseState.getUpdatedModule());

            // Response headers set during the action are copied onto the real HTTP response.
            transferHeaders(beehiveResponseState.getResponseHeaders(),
                    httpResponse);
        }
        catch (Throwable t)
        {
            debug.out(t);
            throw new OperationFailedException(t.getMessage(), t);
        }

        // Returns the same state object it received, now updated in place.
        return portletState;
    }

    @Override
    public WsrpUrlRewriterAdapter createWsrpUrlRewriter(
            ServletContext servletContext, HttpServletRequest request,
            HttpServletResponse response, ContextAdapter contextAdapter,
            IUrlTemplates producerRewriteTemplates,
            BasePortletState portletState, WindowMode mode)
    {
        // A new rewriter is built for every call. Only the templates, the state and the mode are
        // used.
        return new StrutsUrlRewriter(producerRewriteTemplates, portletState, mode);
    }

}
