/*
 * Serves JSP portlets through the WSRP markup operations. getPortletState and prepareGetMarkup run
 * before doGetMarkup. doGetMarkup looks up the JSP for the requested mode and includes it, with a
 * URL rewriter registered on the request for the length of the include. performInteraction has no
 * portlet code to call: it rebuilds the navigational state from the interaction state and the
 * submitted form fields. handleEvents hands the events to the context adapter and returns the
 * state the adapter leaves. JspUrlRewriterContext supplies the portlet handle, the keys and the
 * navigational state for each URL the JSP writes.
 */
package com.bea.wsrp.producer.adapter.jsp;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.bind.markup.GetMarkupResponse;
import com.bea.wsrp.bind.markup.HandleEventsRequest;
import com.bea.wsrp.bind.markup.HandleEventsResponse;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionRequest;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionResponse;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.faults.PortletStateChangeRequiredException;
import com.bea.wsrp.model.IPortletContext;
import com.bea.wsrp.model.IRegistrationContext;
import com.bea.wsrp.model.markup.IEvent;
import com.bea.wsrp.model.markup.IInteractionParams;
import com.bea.wsrp.model.markup.IMarkupParams;
import com.bea.wsrp.model.markup.INavigationalContext;
import com.bea.wsrp.model.markup.IRuntimeContext;
import com.bea.wsrp.model.markup.IUpdateResponse;
import com.bea.wsrp.model.markup.IUrlTemplates;
import com.bea.wsrp.model.markup.IUserContext;
import com.bea.wsrp.model.markup.PortletStateChange;
import com.bea.wsrp.model.markup.state.IOpaqueState;
import com.bea.wsrp.producer.adapter.DefaultWsrpUrlRewriterContextBase;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriter;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterContext;
import com.bea.wsrp.producer.adapter.WsrpUrlType;
import com.bea.wsrp.producer.container.BasePortletAdapter;
import com.bea.wsrp.producer.container.BasePortletState;
import com.bea.wsrp.producer.container.ContextAdapter;
import com.bea.wsrp.producer.container.ServletResponseImpl;
import com.bea.wsrp.producer.descriptor.DefaultPortletDescriptor;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.descriptor.WindowMode;
import com.bea.wsrp.producer.handlers.RenderState;
import com.bea.wsrp.producer.handlers.ServiceHandler;
import com.bea.wsrp.util.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.beehive.netui.core.urls.MutableURI;
import org.apache.beehive.netui.core.urls.URLRewriter;
import org.apache.beehive.netui.core.urls.URLRewriterService;

/**
 * Adapter for JSP portlets: a render includes the content URI of the portlet's mode through the
 * web application's RequestDispatcher. The JSP finds its parameters (navigational state, and after
 * an interaction the interaction state and form fields) as request parameters. Its WSRP URL
 * rewriter is registered with the {@link URLRewriterService} while it runs, so the JSP writes its
 * action and resource URLs with {@code URLRewriterService.rewriteURL(...)}.
 */
public class JspPortletAdapter extends BasePortletAdapter
{
    private static final Debug debug = Debug.getInstance(JspPortletAdapter.class);

    // parameters that never go into the navigational or interaction state
    private static final Set<String> excludedParameterNames =
        new HashSet<String>(Arrays.asList("_mode", "_state", "_windowLabel", "_nfpb", "_nfto"));

    public ContextAdapter getContextAdapter()
    {
        return ContextAdapter.Factory.getDefaultContextAdapter(this);
    }

    public BasePortletState getPortletState(GetMarkupRequest request, INavigationalContext nc, PortletStateChange psc,
                                            HttpServletRequest hreq, HttpServletResponse hres, ServletContext sc)
        throws IOException
    {
        // The descriptor comes from the request's registration context and portlet context. The
        // state keeps the request so that URL rewriting can start fresh navigational states.
        PortletDescriptor descriptor = getPortletDescriptor(request.getRegistrationContext(), request.getPortletContext());
        return new JspPortletState(descriptor, request, nc, psc);
    }

    public RenderState prepareGetMarkup(HttpServletRequest req, HttpServletResponse res, ServletContext sc,
                                        IRegistrationContext regContext, IPortletContext portletContext,
                                        IRuntimeContext runtimeContext, IUserContext userContext,
                                        IMarkupParams markupParams, IUrlTemplates urlTemplates,
                                        INavigationalContext nc, ContextAdapter ca,
                                        ServiceHandler.InvocationType type)
        throws IOException
    {
        PortletDescriptor descriptor = getPortletDescriptor(regContext, portletContext);
        // Only an existing session is used, and none is created. The response must be this
        // producer's ServletResponseImpl, or the cast fails. The descriptor's cache expiry goes
        // into the markup response.
        GetMarkupResponse response = createGetMarkupResponse(runtimeContext, req.getSession(false), sc, res.getLocale(),
                ((ServletResponseImpl) res).getResponseContentType(), res.getCharacterEncoding(), null, null,
                descriptor.getCacheExpires(), type);
        RenderState renderState = new RenderState(response);
        // The render state takes its content type from the MIME type the markup context was given.
        renderState.setResponseContentType(response.getMarkupContext().getMimeType());
        return renderState;
    }

    /**
     * Includes the JSP of the current mode into the response.
     */
    public RenderState doGetMarkup(HttpServletRequest req, HttpServletResponse res, ServletContext sc,
                                   IRegistrationContext regContext, IPortletContext portletContext,
                                   IRuntimeContext runtimeContext, IUserContext userContext,
                                   IMarkupParams markupParams, INavigationalContext nc, ContextAdapter ca,
                                   RenderState renderState, ServiceHandler.InvocationType type)
        throws IOException
    {
        BasePortletState state = ca.getPortletState();
        // A mode missing from the descriptor falls back to the view mode. A null result, or a mode
        // without a content URI, makes the render fail just below.
        WindowMode mode = getWindowMode(getPortletDescriptor(regContext, portletContext), markupParams.getMode());
        // Dispatcher paths are relative to the web application, so a content URI that starts with
        // the context path is cut: with context "/portal", "/portal/jsp/view.jsp" becomes
        // "/jsp/view.jsp".
        String path = stripContextPath(mode == null ? null : mode.getContentUri(), req);
        if (path == null)
            throw new OperationFailedException(formatter.internalServerError("no JSP for mode " + markupParams.getMode()));
        // A localized variant of the page replaces the path when the context adapter finds one.
        String l10nPath = ca.resolveL10nPath(sc, req, path);
        if (l10nPath != null)
            path = l10nPath;
        if (debug.ON)
            debug.out("Including JSP " + path);

        RequestDispatcher dispatcher = req.getRequestDispatcher(path);
        if (dispatcher == null)
            throw new OperationFailedException(formatter.internalServerError("no request dispatcher for " + path));
        // Templates are passed only when the producer rewrites URLs itself; otherwise the rewriter
        // gets null.
        IUrlTemplates templates = getProducerRewritesUrls(sc) ? ca.getUrlTemplates() : null;
        URLRewriter rewriter = (URLRewriter) createWsrpUrlRewriter(sc, req, res, ca, templates, state, mode);
        // The rewriter must be registered before the include, because the
        // URLRewriterService.rewriteURL calls in the JSP look it up on this request.
        URLRewriterService.registerURLRewriter(req, rewriter);
        try
        {
            dispatcher.include(req, res);
        }
        catch (ServletException e)
        {
            debug.out(e);
            // The root cause, when there is one, is reported instead of the servlet wrapper. An
            // IOException from the include passes through unchanged.
            Throwable cause = e.getRootCause() != null ? e.getRootCause() : e;
            throw new OperationFailedException(formatter.internalServerError(cause.getMessage()), cause);
        }
        finally
        {
            // Registering null in finally clears the rewriter even when the include fails, so
            // later code on this request does not rewrite URLs with this portlet's context.
            URLRewriterService.registerURLRewriter(req, null);
        }
        return renderState;
    }

    /**
     * A JSP portlet has no action code: the interaction state and the form fields become the new
     * navigational state, which the following render sees as request parameters.
     */
    public PerformBlockingInteractionResponse performInteraction(HttpServletRequest req, HttpServletResponse res,
                                                                 ServletContext sc,
                                                                 PerformBlockingInteractionRequest interaction,
                                                                 IUrlTemplates urlTemplates, ContextAdapter ca)
        throws IOException
    {
        BasePortletState state = ca.getPortletState();
        IInteractionParams interactionParams = interaction.getInteractionParams();
        String handle = interaction.getPortletContext().getPortletHandle();
        // The handle is checked before any response is built, so a refused clone leaves no partial
        // response.
        checkHandle(handle, state.getPortletHandle(), interactionParams.getPortletStateChange());

        PerformBlockingInteractionResponse response = new PerformBlockingInteractionResponse();
        IUpdateResponse updateResponse = response.addUpdateResponse();
        addSessionContext(interaction.getRuntimeContext(), updateResponse, req);
        // A state whose handle differs from the requested one has been cloned, and the consumer
        // learns the new handle this way.
        if (!handle.equals(state.getPortletHandle()))
            updateResponse.addPortletContext().setPortletHandle(state.getPortletHandle());

        String mode = state.getPortletMode();
        // The new navigational state starts empty: the previous one is dropped, and only the
        // interaction state and the form fields are kept.
        IOpaqueState navState = interaction.createOpaqueNavigationalState();
        IOpaqueState interactionState = interactionParams.getDecodedInteractionState(req.getCharacterEncoding());
        if (interactionState != null)
        {
            // Iterating by mode also returns mode-less parameters, which the new state then stores
            // under the current mode.
            for (Iterator<String> names = interactionState.iterator(mode); names.hasNext();)
            {
                String name = names.next();
                if (!excludedParameterNames.contains(name))
                    navState.setParameters(mode, name, interactionState.getParameter(mode, name));
            }
        }
        // Form fields are written after the interaction state, so a field replaces a parameter of
        // the same name: interaction state tab=2 with form field tab=3 gives tab=3. A field with
        // no values removes the parameter.
        Map<String, String[]> formParameters = interactionParams.getFormParameters();
        if (formParameters != null)
        {
            for (Map.Entry<String, String[]> entry : formParameters.entrySet())
            {
                if (!excludedParameterNames.contains(entry.getKey()))
                    navState.setParameters(mode, entry.getKey(), Arrays.asList(entry.getValue()));
            }
        }
        updateResponse.addNavigationalContext().setDecodedOpaqueValue(navState);
        return response;
    }

    public HandleEventsResponse handleEvents(HttpServletRequest req, HttpServletResponse res, ServletContext sc,
                                             HandleEventsRequest handleEvents, ContextAdapter ca)
        throws IOException
    {
        String handle = handleEvents.getPortletContext().getPortletHandle();
        BasePortletState state = ca.getPortletState();
        // Subscriptions are wired before the incoming events are populated and fired.
        // postInvokeHandleEvents runs only after firing has succeeded.
        ca.wireupEventSubscriptions(req, res, sc, state, this);
        for (int i = 0; i < handleEvents.getEventParams().getEvents().size(); i++)
        {
            ca.populateIncomingEvent(req, (IEvent) handleEvents.getEventParams().getEvents().get(i));
        }
        try
        {
            ca.fireEvents(req);
        }
        catch (Throwable t)
        {
            // Any Throwable from firing, errors included, becomes an OperationFailedException that
            // names the handle.
            throw new OperationFailedException(formatter.unableToHandleEvents(handle), t);
        }
        ca.postInvokeHandleEvents(req, sc);
        // The handle is checked after the events have run, so it is compared with the handle the
        // state has once firing has finished.
        checkHandle(handle, state.getPortletHandle(), handleEvents.getEventParams().getPortletStateChange());

        HandleEventsResponse response = new HandleEventsResponse();
        addSessionContext(handleEvents.getRuntimeContext(), response, req);
        // An update response already on the response is reused rather than a second one being
        // added.
        IUpdateResponse updateResponse = (response.getUpdateResponse() == null)
                ? response.addUpdateResponse() : response.getUpdateResponse();
        if (!handle.equals(state.getPortletHandle()))
            updateResponse.addPortletContext().setPortletHandle(state.getPortletHandle());
        // The portlet's current opaque state is returned as it is. The new window state and the
        // new mode are sent only when they are set.
        updateResponse.addNavigationalContext().setDecodedOpaqueValue(state.getOpaqueState());
        if (state.getNewWindowState() != null)
            updateResponse.setNewWindowState(state.getNewWindowState());
        if (state.getNewPortletMode() != null)
            updateResponse.setNewMode(state.getNewPortletMode());
        return response;
    }

    /**
     * Gives the JSP rewriter a context that knows the portlet state; the base adapter has none.
     */
    protected WsrpUrlRewriterContext createWsrpUrlRewriterContext(ServletContext servletContext,
                                                                  HttpServletRequest servletRequest,
                                                                  ContextAdapter contextAdapter,
                                                                  IUrlTemplates producerRewriteTemplates,
                                                                  BasePortletState currentState, WindowMode windowMode)
    {
        // A new context is made for each rewriter. Only the templates and the current state are
        // used; the other arguments are not.
        return new JspUrlRewriterContext(producerRewriteTemplates, currentState);
    }

    // A cloned handle is refused when the consumer allowed no state change (readOnly) or expected
    // none (readWrite), as the other adapters do.
    private static void checkHandle(String handle, String newHandle, PortletStateChange stateChange)
        throws PortletStateChangeRequiredException
    {
        // An unchanged handle always passes, and any state-change value other than the two checked
        // below, null included, accepts the clone. For example, handle h1 cloned to h2 fails with
        // portletStateChangeRequired under readOnly and with cloneNotExpected under readWrite.
        if (handle.equals(newHandle))
            return;
        if (PortletStateChange.readOnly.equals(stateChange))
            throw new PortletStateChangeRequiredException(formatter.portletStateChangeRequired(handle));
        if (PortletStateChange.readWrite.equals(stateChange))
            throw new PortletStateChangeRequiredException(formatter.cloneNotExpected(handle));
    }

    private static WindowMode getWindowMode(PortletDescriptor descriptor, String modeName)
    {
        // Only a DefaultPortletDescriptor lists modes. Any other descriptor gives null, as does a
        // descriptor that has neither the requested mode nor a view mode.
        if (!(descriptor instanceof DefaultPortletDescriptor))
            return null;
        WindowMode mode = ((DefaultPortletDescriptor) descriptor).getMode(modeName);
        return mode != null ? mode : ((DefaultPortletDescriptor) descriptor).getMode("wsrp:view");
    }

    private static String stripContextPath(String url, HttpServletRequest req)
    {
        String contextPath = req.getContextPath();
        // The context path must be followed by '/', so with "/portal" a URI "/portalx/a.jsp" stays
        // as it is. A root application with an empty context path changes nothing.
        if (url != null && contextPath != null && contextPath.length() > 0 && url.startsWith(contextPath + "/"))
            return url.substring(contextPath.length());
        return url;
    }

    /**
     * State of a JSP portlet; it keeps its request to start fresh navigational states.
     */
    private static final class JspPortletState extends BasePortletState
    {
        /**
         * Used by JspUrlRewriterContext to create new navigational states for URLs that have
         * parameters.
         */
        private final GetMarkupRequest request;

        JspPortletState(PortletDescriptor descriptor, GetMarkupRequest request, INavigationalContext nc,
                        PortletStateChange psc)
            throws IOException
        {
            super(descriptor, request, nc, psc);
            this.request = request;
        }
    }

    /**
     * Action URLs carry their query parameters as the interaction state; render URLs carry them as
     * a new navigational state, other URLs the current one.
     */
    private static final class JspUrlRewriterContext extends DefaultWsrpUrlRewriterContextBase
    {
        private final BasePortletState state;

        JspUrlRewriterContext(IUrlTemplates producerRewriteTemplates, BasePortletState state)
        {
            this.state = state;
            setProducerRewriteTemplates(producerRewriteTemplates);
            // A null state leaves the handle and the keys unset, and getNavigationalState then
            // defers to the base context.
            if (state != null)
            {
                setPortletHandle(state.getPortletHandle());
                setPortletInstanceKey(state.getPortletInstanceKey());
                setUserContextKey(state.getUserContextKey());
            }
        }

        protected void getInteractionStateQueryString(WsrpUrlRewriter rewriter, ServletContext servletContext,
                                                      HttpServletRequest request, HttpServletResponse response,
                                                      WsrpUrlType urlType, MutableURI url,
                                                      Map<String, List<String>> parameters,
                                                      QueryStringBuilder queryStringBuilder)
        {
            // The URL's query parameters, minus the excluded names, go to the builder, the same
            // filtering performInteraction applies to the interaction state.
            queryStringBuilder.addParameters(parameters, true, false, excludedParameterNames);
        }

        public String getNavigationalState(WsrpUrlRewriter rewriter, ServletContext servletContext,
                                           HttpServletRequest request, HttpServletResponse response,
                                           WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
            throws Exception
        {
            // There are three cases. Without a state or an opaque state, the base context decides.
            // A URL with parameters, of any URL type, gets a new state built only from those
            // parameters. Otherwise the current state is written unchanged.
            if (state == null || state.getOpaqueState() == null)
                return super.getNavigationalState(rewriter, servletContext, request, response, urlType, url, parameters);
            IOpaqueState navState = state.getOpaqueState();
            // The new state needs the stored request, so a state that is not a JspPortletState
            // always writes its current state.
            if (parameters != null && !parameters.isEmpty() && state instanceof JspPortletState)
            {
                // Even when every parameter is excluded, the URL gets this fresh, empty state
                // rather than the current one.
                navState = ((JspPortletState) state).request.createOpaqueNavigationalState();
                String encoding = response.getCharacterEncoding();
                for (Map.Entry<String, List<String>> entry : parameters.entrySet())
                {
                    if (excludedParameterNames.contains(entry.getKey()))
                        continue;
                    // URL parameter values are encoded; the state holds them as the JSP reads them
                    List<String> values = new ArrayList<String>(entry.getValue().size());
                    for (String value : entry.getValue())
                        values.add(HttpUtils.decodeString(value, encoding));
                    // Names and values pass through HttpUtils.decodeString with the response
                    // encoding and are stored under the portlet's current mode.
                    navState.setParameters(state.getPortletMode(), HttpUtils.decodeString(entry.getKey(), encoding), values);
                }
            }
            return navState.toOpaqueForm();
        }
    }
}
