/*
 * Implements the WSRP markup, interaction and event operations for Struts-based portlets on top of
 * BasePortletAdapter, leaving state creation, the context adapter, rendering and action invocation
 * to subclasses. Markup is produced in two steps: prepareGetMarkup looks up the window mode and
 * builds a StrutsPortletRenderState, and doGetMarkup later unpacks it and calls render through a
 * request wrapper that resolves localized dispatcher paths. performInteraction picks the action
 * from the _action request parameter or the encoded interaction state, runs it or only moves the
 * current content URI, then builds the update response with navigational state, mode and window
 * state. handleEvents runs the context adapter's event steps in a fixed order before building a
 * similar response. The portlet state is shared between these steps through the ContextAdapter.
 */
package com.bea.wsrp.producer.adapter.struts;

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
import com.bea.wsrp.producer.container.BasePortletAdapter;
import com.bea.wsrp.producer.container.BasePortletState;
import com.bea.wsrp.producer.container.ContextAdapter;
import com.bea.wsrp.producer.container.ServletResponseImpl;
import com.bea.wsrp.producer.descriptor.DefaultPortletDescriptor;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.descriptor.WindowMode;
import com.bea.wsrp.producer.handlers.RenderState;
import com.bea.wsrp.producer.handlers.ServiceHandler;
import com.bea.wsrp.producer.i18n.ProducerLogger;
import com.bea.wsrp.util.QueryString;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;

public abstract class AbstractStrutsPortletAdapter extends BasePortletAdapter
{
    private static final Debug debug = Debug.getInstance(AbstractStrutsPortletAdapter.class);

    /**
     * The adapter needs to know to how to create a portlet state object from the abstraction.
     */
    public BasePortletState getPortletState(GetMarkupRequest getMarkupRequest, INavigationalContext updateState,
                                            PortletStateChange portletStateChange,
                                            HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                                            ServletContext servletContext)
            throws IOException
    {
        IRegistrationContext registrationContext = getMarkupRequest.getRegistrationContext();
        IPortletContext portletContext = getMarkupRequest.getPortletContext();
        // The cast requires the descriptor lookup to return a DefaultPortletDescriptor; any other
        // descriptor type fails with ClassCastException.
        DefaultPortletDescriptor portletDescriptor = (DefaultPortletDescriptor) getPortletDescriptor(registrationContext, portletContext);
        // Building the concrete state is left to the subclass through newPortletState.
        return newPortletState(portletDescriptor, getMarkupRequest, updateState,  portletStateChange,  httpRequest);

    }
    
    protected abstract AbstractStrutsPortletState newPortletState(PortletDescriptor portletDescriptor,
                                                                  GetMarkupRequest getMarkupRequestDocument,
                                                                  INavigationalContext currentState,
                                                                  PortletStateChange portletStateChange,
                                                                  HttpServletRequest request)
            throws IOException;

    /**
     * template method for creating the appropriate ContextAdapter.
     */
    public abstract ContextAdapter getContextAdapter();

    /**
     * Prepares the render state used to obtain the markup of the portlet.
     */
    public RenderState prepareGetMarkup(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                                        ServletContext servletContext,
                                        IRegistrationContext registrationContext,
                                        IPortletContext iportletContext,
                                        IRuntimeContext iruntimeContext,
                                        IUserContext iuserContext,
                                        IMarkupParams imarkupParams,
                                        IUrlTemplates urlTemplates,
                                        INavigationalContext updatedNavigationalState,
                                        ContextAdapter contextAdapter,
                                        ServiceHandler.InvocationType invocationType)
            throws IOException
    {
        // The WindowMode comes from the portlet descriptor.
        DefaultPortletDescriptor portletDescriptor = (DefaultPortletDescriptor) getPortletDescriptor(registrationContext, iportletContext);
        // Maps the consumer's requested mode onto the descriptor's WindowMode; render later
        // receives it through the render state.
        WindowMode windowMode = portletDescriptor.getMode(imarkupParams.getMode());

        // getSession(false) passes null when no session exists rather than creating one. The
        // response must be a ServletResponseImpl, since its content type is read through that
        // class.
        GetMarkupResponse getMarkupResponse =
                createGetMarkupResponse(iruntimeContext, httpRequest.getSession(false), servletContext, httpResponse.getLocale(),
                 ((ServletResponseImpl) httpResponse).getResponseContentType(), httpResponse.getCharacterEncoding(), null, null,
                portletDescriptor.getCacheExpires(), invocationType);

        if (debug.ON)
        {
            debug.out("Response content type is: " + ((ServletResponseImpl) httpResponse).getResponseContentType());
            debug.out("Response encoding: " + httpResponse.getCharacterEncoding());
        }

        // Scope key and namespace prefix come from the state held by the context adapter, so the
        // adapter must already hold an AbstractStrutsPortletState before this runs.
        AbstractStrutsPortletState portletState = getPortletState(contextAdapter);
        String scopeKey = portletState.getScopeKey();

        String namespacePrefix = portletState.getNamespacePrefix();
        // Everything doGetMarkup needs is captured here, since doGetMarkup takes its window mode,
        // keys, state and templates from this object rather than from its own arguments.
        StrutsPortletRenderState renderState = new StrutsPortletRenderState(getMarkupResponse, scopeKey,
                 namespacePrefix, windowMode,  getPortletState(contextAdapter), urlTemplates);

        // The render state's content type follows the MIME type chosen in the markup context built
        // above.
        renderState.setResponseContentType(getMarkupResponse.getMarkupContext().getMimeType());
        return renderState;
    }

    protected static AbstractStrutsPortletState getPortletState(ContextAdapter contextAdapter)
    {
        // A state of any other type throws ClassCastException here.
        return (AbstractStrutsPortletState) contextAdapter.getPortletState();
    }

    /**
     * Manage getting the correct markup for the portlet, using the render state prepared by prepareGetMarkup.
     */
    public RenderState doGetMarkup(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                                   ServletContext servletContext,
                                   IRegistrationContext iregistrationContext,
                                   IPortletContext iportletContext,
                                   IRuntimeContext iruntimeContext,
                                   IUserContext iuserContext,
                                   IMarkupParams imarkupParams,
                                   INavigationalContext currentState,
                                   final ContextAdapter contextAdapter,
                                   RenderState getMarkupResponse,
                                   ServiceHandler.InvocationType invocationType)
        throws IOException
    {
        // Without assertions enabled, a render state of another type fails at the cast below,
        // which sits before the try block and so is not turned into OperationFailedException.
        assert getMarkupResponse != null && getMarkupResponse instanceof StrutsPortletRenderState;
        StrutsPortletRenderState strutsPortletRenderState = (StrutsPortletRenderState) getMarkupResponse;

        try
        {
            assert strutsPortletRenderState.getWindowMode() != null;
            assert iportletContext != null;
            // resolve localized paths for request dispatchers
            HttpServletRequestWrapper httpRequestWrapper =
                    new HttpServletRequestWrapper(httpRequest)
                    {
                        // Each dispatcher path is first passed to the context adapter for
                        // localization; a throw is only logged, and both a throw and a null result
                        // leave the original path in use. For example a resolver returning null
                        // for /page.jsp dispatches to /page.jsp unchanged.
                        public RequestDispatcher getRequestDispatcher(String path)
                        {
                            String l10nPath = path;
                            if (null != contextAdapter )
                            {
                                try
                                {
                                    l10nPath = contextAdapter.resolveL10nPath(servletContext, httpRequest, path);
                                }
                                catch(Throwable unexpected)
                                {
                                    debug.out("unexpected", unexpected);
                                }
                                if (null == l10nPath) l10nPath = path;
                            }
                            return super.getRequestDispatcher(l10nPath);
                        }
                    };

            // Rendering is handed to the subclass with the wrapped request, so any dispatcher it
            // obtains through getRequestDispatcher goes through the localization above.
            render(servletContext,
                    httpRequestWrapper,
                    httpResponse,
                    strutsPortletRenderState.getWindowMode(),
                    strutsPortletRenderState.getScopeKey(),
                    strutsPortletRenderState.getNamespacePrefix(),
                    iportletContext,
                    iruntimeContext,
                     strutsPortletRenderState.getPortletState(),
                     strutsPortletRenderState.getTemplates());

            // Returns the same render state object that was passed in.
            return strutsPortletRenderState;
        }
        catch (Exception e)
        {
            // Any Exception from render, including IOException and ServletException, is logged and
            // rethrown as OperationFailedException with an internal-server-error message.
            debug.out(e);
            ProducerLogger.internalServerError(e);
            throw new OperationFailedException(formatter.internalServerError(e.getMessage()), e);
        }
    }

    // render the UI
    protected abstract void render(ServletContext servletContext,  HttpServletRequest httpRequest,
                                   HttpServletResponse httpResponse, WindowMode windowMode, String scopeKey,
                                   String namespacePrefix, IPortletContext iportletContext, IRuntimeContext iruntimeContext,
                                    AbstractStrutsPortletState portletState, IUrlTemplates urlTemplates)
        throws IOException, ServletException;

    /**
     * Handle the logic of a User interacting with the marked-up form.
     */
    public PerformBlockingInteractionResponse performInteraction(HttpServletRequest httpRequest,
                                                                 HttpServletResponse httpResponse,
                                                                 ServletContext servletContext,
                                                                 PerformBlockingInteractionRequest performInteractionRequest,
                                                                 IUrlTemplates urlTemplates,
                                                                 ContextAdapter contextAdapter)
        throws IOException
    {
        IPortletContext _portletContext = performInteractionRequest.getPortletContext();
        // The handle as the consumer sent it; it is compared with the adapter's handle after the
        // action to detect a change.
        String portletHandle = _portletContext.getPortletHandle();

        IRegistrationContext registrationContext = performInteractionRequest.getRegistrationContext();

        // The WindowMode comes from the portlet descriptor.
        DefaultPortletDescriptor portletDescriptor = (DefaultPortletDescriptor) getPortletDescriptor(registrationContext, _portletContext);
        WindowMode windowMode = portletDescriptor.getMode(performInteractionRequest.getMarkupParams().getMode());

        IInteractionParams interactionParams = performInteractionRequest.getInteractionParams();
        // The presence of the _next parameter without an action means the action is not invoked.

        // parse out the state.
        String action = httpRequest.getParameter("_action");
        String actionPath = httpRequest.getParameter("_action_path");
        String nullActionPath = httpRequest.getParameter("null_action_path");

        if (action == null) {
            QueryString params = new QueryString(interactionParams.getInteractionState());
            String encoding = httpRequest.getCharacterEncoding();
            action = params.getParameterValue("_action",encoding);
        }

        if (debug.ON) debug.out("Action: " + action);

        // No action name means no invocation.
        boolean invokeAction = (action != null);

        if (null == action && null != httpRequest.getParameter("_next"))
        {
            invokeAction = false;
        }
        // A value ending in NULL_ACTION also skips invocation; the suffix test matches
        // module-prefixed values such as /mod/NULL_ACTION written by the pageflow URL rewriter.
        if (null != action && action.endsWith("NULL_ACTION"))
        {
            invokeAction = false;
        }

        // Starts as the adapter's current state; when an action runs, the state returned by
        // invokeAction replaces it and drives the rest of the response.
        AbstractStrutsPortletState portletState = (AbstractStrutsPortletState) contextAdapter.getPortletState();

        if (invokeAction)
        {
            try
            {
                portletState = invokeAction((AbstractStrutsPortletState) contextAdapter.getPortletState(),
                                            httpRequest,
                                            httpResponse, servletContext, windowMode, action,
                                            urlTemplates,
                                            null);
            }
            catch (OperationFailedException ofe)
            {
                // OperationFailedException passes through unchanged so it is not wrapped twice;
                // any other exception is logged and wrapped with its own message.
                throw ofe;
            }
            catch (Exception e)
            {
                debug.out(e);
                throw new OperationFailedException(e.getMessage(), e);
            }
        }
        else
        {
            // Without an invocation, the current content URI moves to _action_path if given, else
            // to null_action_path; with neither, the state is left as it was.
            if (actionPath != null)
            {
                portletState.setCurrentContentUri(actionPath);
            }
            else
            {
                if (nullActionPath != null)
                {
                    portletState.setCurrentContentUri(nullActionPath);
                }
            }
        }

        PerformBlockingInteractionResponse responseDocument = new PerformBlockingInteractionResponse();

        // The handle is re-read from the context adapter after the action, so a handle changed
        // during invokeAction is seen here. A changed handle is refused when the consumer sent
        // readOnly or readWrite; any other state change setting lets the new handle through.
        String newHandle = contextAdapter.getPortletState().getPortletHandle();
        if (!newHandle.equals(portletHandle))
        {
            if (interactionParams.getPortletStateChange().equals(PortletStateChange.readOnly))
            {
                throw new PortletStateChangeRequiredException(formatter.portletStateChangeRequired(portletHandle));
            }

            if (interactionParams.getPortletStateChange().equals(PortletStateChange.readWrite))
            {
                throw new PortletStateChangeRequiredException(formatter.cloneNotExpected(portletHandle));
            }

        }

        // A redirect returns only the redirect URL: no update response, session context,
        // navigational state, mode or window state is added.
        if (portletState.isRedirect())
        {
            responseDocument.setRedirectUrl(portletState.getRedirectUrl());
        }
        else
        {

            IUpdateResponse updateResponse = responseDocument.addUpdateResponse();

            addSessionContext(performInteractionRequest.getRuntimeContext(), updateResponse, httpRequest);
            // only return the portlet handle if it changed from what the Consumer had
            if (!newHandle.equals(portletHandle))
            {
                IPortletContext portletContext = updateResponse.addPortletContext();
                portletContext.setPortletHandle(newHandle);
            }

            // build the new navigational state
            IOpaqueState navState = performInteractionRequest.createOpaqueNavigationalState();
            // preserve parameters the Consumer sent us on interaction
            if (invokeAction)
            {
                // After an invoked action, every interaction-state parameter for the state's
                // current portlet mode is copied into the new navigational state; parameters of
                // other modes are not copied.
                IOpaqueState interactionState =
                        performInteractionRequest.getInteractionParams().getDecodedInteractionState(httpRequest.getCharacterEncoding());
                // merge parameters
                if (interactionState != null)
                {
                    Iterator<String> params = interactionState.iterator(portletState.getPortletMode());
                    while (params.hasNext())
                    {
                        String name = params.next();
                        List<String> values = interactionState.getParameter(portletState.getPortletMode(), name);
                        navState.setParameters(portletState.getPortletMode(), name, values);
                    }
                }
            }

            IOpaqueState updatedState = portletState.getOpaqueState();
            if (updatedState != null)
            {
                // From the state after the action only _next is carried over, and only when it has
                // at least one value; the returned list must be non-null for size() to work.
                List<String> values = updatedState.getParameter(portletState.getPortletMode(), "_next");
                if (values.size() > 0)
                {
                    navState.setParameters(portletState.getPortletMode(), "_next", values);
                }
            }

            // When the consumer does not want content returned to the caller, the new navigational
            // state is sent. Otherwise the incoming navigational value is echoed back as its
            // opaque string, and only when it decodes to a non-null value.
            if (navState != null && !performInteractionRequest.getRuntimeContext().isReturnContentToCaller())
            {
                INavigationalContext navigationalState = updateResponse.addNavigationalContext();
                navigationalState.setDecodedOpaqueValue(navState);
            }
            else if (performInteractionRequest.getRuntimeContext().isReturnContentToCaller()) // set the IN to the OUT
            {
                // do we have a nav state on the incoming? if so use it.
                if (performInteractionRequest.getMarkupParams().getNavigationalContext().getDecodedOpaqueValue() != null)
                {
                    INavigationalContext newNavigationalState = updateResponse.addNavigationalContext();
                    String inNavState = performInteractionRequest.getMarkupParams().getNavigationalContext().getOpaqueValue();
                    newNavigationalState.setOpaqueValue(inNavState);
                }
            }
            // Window state and mode are set only when the state carries new values; null leaves
            // the consumer's current ones in place.
            if (portletState.getNewWindowState() != null)
            {
                updateResponse.setNewWindowState(portletState.getNewWindowState());
            }
            if (portletState.getNewPortletMode() != null)
            {
                updateResponse.setNewMode(portletState.getNewPortletMode());
            }
        }
        return responseDocument;

    }

    protected abstract AbstractStrutsPortletState invokeAction(
            AbstractStrutsPortletState portletState,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse,
            ServletContext servletContext,
            WindowMode wm,
            String actionPath,
            IUrlTemplates it,
            ActionForm actionForm)
            throws ServletException, IOException, OperationFailedException;

    /**
     * Processes the HandleEvents for the portlet, including updating portlet state for the portlet, processing session
     * information from the request, and determining what this call should return.
     *
     * @param httpRequest
     *            The HttpServletRequest that the WSRP API callback has attained.
     * @param httpResponse
     *            The HttpServletResponse that the WSRP API callback has attained.
     * @param servletContext
     *            The ServletContext that the WSRP API callback has attained.
     * @param handleEvents
     *            The request object
     * @param contextAdapter
     *            The ContextAdapter that the WSRP API callback has attained.
     * @return The response object
     * @throws IOException
     *             when an error occurs
     */
    public HandleEventsResponse handleEvents(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                                             ServletContext servletContext,
                                             HandleEventsRequest handleEvents,
                                             ContextAdapter contextAdapter) throws IOException
    {
        IPortletContext portletContext = handleEvents.getPortletContext();
        String portletHandle = portletContext.getPortletHandle();

        AbstractStrutsPortletState portletState  = (AbstractStrutsPortletState) contextAdapter.getPortletState();

        if ( debug.ON )
        {
            debug.out( "Wiring up event subscriptions" );
        }

        // The event steps run in this order: subscriptions are wired first, then each incoming
        // event is populated, then all are fired, then postInvokeHandleEvents clears the event
        // data.
        contextAdapter.wireupEventSubscriptions(httpRequest, httpResponse, servletContext, contextAdapter.getPortletState(), this);
        
         if ( debug.ON )
         {
              debug.out( "Populate incoming events" );
         }
         
        // Each event in the request's event list is populated one at a time; an empty list
        // populates nothing but firing still happens.
        for (int i = 0; i <  handleEvents.getEventParams().getEvents().size();i++) {
            IEvent event = handleEvents.getEventParams().getEvents().get(i);
            contextAdapter.populateIncomingEvent(httpRequest, event);
        }

         if ( debug.ON )
         {
             debug.out( "Fire events" );
         }
        try
        {
            // Any Throwable from firing, errors included, is wrapped as an unable-to-handle-events
            // fault; postInvokeHandleEvents is then skipped because the exception leaves the
            // method.
            contextAdapter.fireEvents(httpRequest);
        }
        catch (Throwable t)
        {
           throw new OperationFailedException(formatter.unableToHandleEvents(portletHandle), t);
        }

        // remove all previous event information
        contextAdapter.postInvokeHandleEvents(httpRequest, servletContext);

        HandleEventsResponse handleEventsResponse = new HandleEventsResponse();

        String newHandle = contextAdapter.getPortletState().getPortletHandle();
        // Same handle check as performInteraction: a changed handle is refused under readOnly and
        // readWrite.
        if (!newHandle.equals(portletHandle))
        {
            if (handleEvents.getEventParams().getPortletStateChange().equals(PortletStateChange.readOnly))
            {
                throw new PortletStateChangeRequiredException(formatter.portletStateChangeRequired(portletHandle));
            }

            if (handleEvents.getEventParams().getPortletStateChange().equals(PortletStateChange.readWrite))
            {
                throw new PortletStateChangeRequiredException(formatter.cloneNotExpected(portletHandle));
            }

        }

        // Session context goes on the events response itself, whereas performInteraction attaches
        // it to the update response.
        addSessionContext(handleEvents.getRuntimeContext(), handleEventsResponse, httpRequest);

        // only return the portlet handle if it changed from what the Consumer had
        if (!newHandle.equals(portletHandle))
        {
            // An update response is created at this point only to carry a changed handle.
            IPortletContext _portletContext = handleEventsResponse.addUpdateResponse().addPortletContext();
            _portletContext.setPortletHandle(newHandle);
        }

        // Reuses the update response from a handle change when getUpdateResponse returns it,
        // otherwise adds one, so the navigational context below is always added.
        IUpdateResponse updateResponse = (handleEventsResponse.getUpdateResponse() == null)
                ? handleEventsResponse.addUpdateResponse() : handleEventsResponse.getUpdateResponse();
        INavigationalContext navigationalContext = updateResponse.addNavigationalContext();
        // Unlike performInteraction, the portlet's whole opaque state is returned as navigational
        // state, read from the state object fetched at the start of the method.
        navigationalContext.setDecodedOpaqueValue(portletState.getOpaqueState());

        if (portletState.getNewWindowState() != null)
        {
            updateResponse.setNewWindowState(portletState.getNewWindowState());
        }
        if (portletState.getNewPortletMode() != null)
        {
            updateResponse.setNewMode(portletState.getNewPortletMode());
        }

        return handleEventsResponse;
    }

    //--------------------------------------------------------------------------------
    //  Inner class for render stage
    //--------------------------------------------------------------------------------
    class StrutsPortletRenderState extends RenderState
    {
        private WindowMode windowMode;
        private String scopeKey;
        private String namespacePrefix;
        private AbstractStrutsPortletState portletState;
        private IUrlTemplates templates;

        StrutsPortletRenderState(GetMarkupResponse getMarkupResponse, String scopeKey,
                                 String namespacePrefix, WindowMode windowMode,
                                 AbstractStrutsPortletState portletState,
                                 IUrlTemplates templates)
        {
            super(getMarkupResponse);
            this.scopeKey = scopeKey;
            this.namespacePrefix = namespacePrefix;
            this.windowMode = windowMode;
            this.portletState = portletState;
            this.templates = templates;
        }

        WindowMode getWindowMode()
        {
            return windowMode;
        }

        String getScopeKey()
        {
            return scopeKey;
        }

        String getNamespacePrefix()
        {
            return namespacePrefix;
        }

        AbstractStrutsPortletState getPortletState()
        {
            return portletState;
        }

        IUrlTemplates getTemplates()
        {
            return templates;
        }
    }

}
