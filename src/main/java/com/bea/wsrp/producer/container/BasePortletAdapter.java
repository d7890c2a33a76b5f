package com.bea.wsrp.producer.container;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.bind.markup.GetMarkupResponse;
import com.bea.wsrp.bind.markup.GetRenderDependenciesRequest;
import com.bea.wsrp.bind.markup.GetRenderDependenciesResponse;
import com.bea.wsrp.bind.markup.HandleEventsResponse;
import com.bea.wsrp.bind.markup.InitCookieRequest;
import com.bea.wsrp.bind.markup.ReleaseSessionsRequest;
import com.bea.wsrp.faults.AccessDeniedException;
import com.bea.wsrp.faults.InconsistentParametersException;
import com.bea.wsrp.faults.InvalidCookieException;
import com.bea.wsrp.faults.InvalidHandleException;
import com.bea.wsrp.faults.InvalidRegistrationException;
import com.bea.wsrp.faults.InvalidSessionException;
import com.bea.wsrp.faults.InvalidUserCategoryException;
import com.bea.wsrp.faults.MissingParametersException;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.faults.UnsupportedLocaleException;
import com.bea.wsrp.faults.UnsupportedMimeTypeException;
import com.bea.wsrp.faults.UnsupportedModeException;
import com.bea.wsrp.faults.UnsupportedWindowStateException;
import com.bea.wsrp.model.IPortletContext;
import com.bea.wsrp.model.IRegistrationContext;
import com.bea.wsrp.model.markup.ICacheControl;
import com.bea.wsrp.model.markup.IDependenciesContext;
import com.bea.wsrp.model.markup.IMarkupContext;
import com.bea.wsrp.model.markup.IRuntimeContext;
import com.bea.wsrp.model.markup.ISessionContext;
import com.bea.wsrp.model.markup.IUpdateResponse;
import com.bea.wsrp.model.markup.IUrlTemplates;
import com.bea.wsrp.producer.adapter.DefaultURLRewriterAdapter;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriter;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterAdapter;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterContext;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.descriptor.WindowMode;
import com.bea.wsrp.producer.handlers.ServiceHandler;
import com.bea.wsrp.producer.handlers.management.CustomizationServiceAdapter;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.producer.loader.PortletRepository;
import com.bea.wsrp.producer.types.wsrp_producer_config.WsrpProducerConfigDocument;
import com.bea.wsrp.util.XmlUtils;
import com.bea.wsrp.wlp.extensions.HandleEventsDocument;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base class for portlet adapters, providing markup response creation and session context handling.
 */
public abstract class BasePortletAdapter implements PortletAdapter
{
    /**
     * exception formatter
     */
    protected static final ProducerExceptionTextFormatter formatter = new ProducerExceptionTextFormatter();
    private static final Debug debug = Debug.getInstance(BasePortletAdapter.class);

    /**
     * Called to initialize the Adapter.
     *
     * @param context The ServletContext identifying the web application in
     *                which the portlet is deployed.
     */
    public void init(ServletContext context)
    {

    }

    /**
     * This call allows the Adapter to load information about the portlets that will be
     * offered.
     *
     * @param context The ServletContext identifying the web application in
     *                which the portlet is deployed.
     * @param portlet The list of portlets being loaded.
     */
    public void load(ServletContext context, List portlet)
    {

    }

    /**
     * Called during a shutdown of the WSRP container or servlet. This will ensure that
     * the Adapter can release any resources acquired until this point.
     *
     * @param context The ServletContext identifying the web application in
     *                which the portlet is deployed.
     */
    public void destroy(ServletContext context)
    {

    }

    /**
     * Called to get the information about the dependencies that need to be added to the HTML
     * page in order to complete markup.
     *
     * @param req                       The HttpServletRequest from the consumer
     * @param res                       The HttpServletResponse that represents the response from the portlet
     * @param sc                        The ServletContext identifying the web application in
     *                                  which the portlet is deployed.
     * @param getRenderDependenciesRequest
     *                                  The GetRenderDependenciesRequest for which a response needs to
     *                                  be generated.
     * @param contextAdapter            Adapter for the operation-specific context objects.
     * @return The GetRenderDependenciesResponse containing the results of the operation.
     * @throws InvalidUserCategoryException
     * @throws InconsistentParametersException
     * @throws InvalidRegistrationException
     * @throws MissingParametersException
     * @throws OperationFailedException
     * @throws InvalidHandleException
     * @throws InvalidCookieException
     * @throws InvalidSessionException
     * @throws UnsupportedModeException
     * @throws UnsupportedWindowStateException
     * @throws UnsupportedLocaleException
     * @throws UnsupportedMimeTypeException
     */
    public GetRenderDependenciesResponse getRenderDependencies(
            HttpServletRequest req,
            HttpServletResponse res,
            ServletContext sc,
            GetRenderDependenciesRequest getRenderDependenciesRequest,
            ContextAdapter contextAdapter)
            throws InvalidUserCategoryException, InconsistentParametersException, InvalidRegistrationException,
            MissingParametersException, OperationFailedException, InvalidHandleException,
            InvalidCookieException, InvalidSessionException, UnsupportedModeException,
            UnsupportedWindowStateException, UnsupportedLocaleException,
            UnsupportedMimeTypeException {

        // The dependencies context is attached to the response before addDependencyTags runs, so
        // the tags the context adapter writes into dependencyCtx end up in the returned response.
        GetRenderDependenciesResponse siteResponse = new GetRenderDependenciesResponse();
        IRuntimeContext runtimeContext = getRenderDependenciesRequest.getRuntimeContext();
        IDependenciesContext dependencyCtx = siteResponse.addDependenciesContext();
        contextAdapter.addDependencyTags(runtimeContext, dependencyCtx, req, res);
        // This resolves to the GetRenderDependenciesResponse overload of addSessionContext. It
        // reports the session ID only when it differs from the one in the consumer's runtime
        // context.
        addSessionContext(getRenderDependenciesRequest.getRuntimeContext(), siteResponse, req);
        return siteResponse;
    }


    /**
     * Retrieves the PortletDescriptor
     *
     * @return PortletDescriptor of the current portlet
     */
    protected PortletDescriptor getPortletDescriptor(
            IRegistrationContext regContext, IPortletContext portletContext)
    {
        PortletDescriptor retVal;
        // The portlet handle is tried first as a direct repository key. Only a miss leads to the
        // primordial-handle lookup below.
        retVal = PortletRepository.getInstance().find(portletContext.getPortletHandle());
        if (retVal == null)
        {
            // not found directly, so look it up by its primordial portlet handle
            CustomizationServiceAdapter customizer = CustomizationServiceAdapter.Factory.getAdapter();
            // A null registration context passes a null registration handle instead of failing
            // here.
            String parent = customizer.getPrimordialPortletHandle(portletContext.getPortletHandle(),
                    regContext == null? null : regContext.getRegistrationHandle());
            // The result is still null if neither the handle nor its primordial handle is in the
            // repository, so callers must handle a null descriptor.
            retVal = PortletRepository.getInstance().find(parent);
        }
        return retVal;
    }

    protected GetMarkupResponse createGetMarkupResponse(IRuntimeContext runtimeContext, HttpSession session,
            ServletContext servletContext, Locale locale, String responseContentType, String responseCharacterEncoding,
            String preferredTitle, byte[] markup, int cacheExpires, ServiceHandler.InvocationType proxyType)
            throws IOException

    {
        // This producer configuration decides both the URL rewriting flag and the markup transport
        // for this response.
        ProducerConfig producerConfig = ProducerConfig.getInstance(servletContext);

        GetMarkupResponse siteResponse = new GetMarkupResponse();

        // With no session there is no SessionContext in the response at all.
        if (session != null)
        {
            // We are only interested in the sessionId
            String sessionId = session.getId();

            // If sessionId from a staged cluster, trim unwanted garbage from the end
            sessionId = trimSessionId(sessionId);

            // runtimeContext must not be null, because hasSessionChanged reads its session ID.
            if (hasSessionChanged(runtimeContext, sessionId))
            {
                // Add the SessionContext element to the response
                ISessionContext retSessionCtx = siteResponse.addSessionContext();
                retSessionCtx.setSessionID(sessionId);
                retSessionCtx.setSessionExpires(session.getMaxInactiveInterval());
            }
        }


        IMarkupContext retMarkupCtx = siteResponse.addMarkupContext();
        retMarkupCtx.setLocale(XmlUtils.localeToXmlString(locale));

        // Decoding the markup for logging uses responseCharacterEncoding. An unknown charset name
        // throws UnsupportedEncodingException, which is one source of the declared IOException.
        if (debug.ON)
        {
            debug.out("Response content type: " + responseContentType);
            debug.out("Response encoding: " + responseCharacterEncoding);
            if (markup != null)
                debug.out("Markup: " + new String(markup, responseCharacterEncoding));
        }

        // set the MimeType of the markup that was received
        retMarkupCtx.setMimeType(responseContentType + "; charset=" +
                responseCharacterEncoding);

        // Set the requires re-writing
        retMarkupCtx.setRequiresRewriting(!producerConfig.getRewriteUrls());

        // Null markup leaves both the string and binary items unset. So does a transport value
        // that is neither STRING nor BINARY.
        if (markup != null)
        {

            // Set the markup according to the configured transport
            if (WsrpProducerConfigDocument.WsrpProducerConfig.ServiceConfig.Markup.Transport.STRING
                    .equals(producerConfig.getMarkupTransport()))
            {
                // The bytes are decoded with the response encoding, which must therefore match how
                // the markup was written.
                retMarkupCtx.setItemString(new String(markup, responseCharacterEncoding));
            }
            else if (WsrpProducerConfigDocument.WsrpProducerConfig.ServiceConfig.Markup.Transport.BINARY
                    .equals(producerConfig.getMarkupTransport()))
            {
                retMarkupCtx.setItemBinary(markup);
            }
        }

        // Set the ref based on the proxy type
        if (proxyType.equals(ServiceHandler.InvocationType.LOCAL) &&
                producerConfig.getRewriteUrls())
        {
            retMarkupCtx.setMarkupRef(IMarkupContext.MarkupRef.stream);
        }
        else if (proxyType.equals(ServiceHandler.InvocationType.MIME))
        {
            retMarkupCtx.setMarkupRef(IMarkupContext.MarkupRef.attachment);
        }

        if (preferredTitle != null)
            retMarkupCtx.setPreferredTitle(preferredTitle);

        // Zero means no CacheControl element is added. Any other value, including a negative one,
        // is sent as the expiry with per-user scope.
        if (cacheExpires != 0)
        {
            ICacheControl cacheCntrl = retMarkupCtx.addCacheControl();
            cacheCntrl.setExpires(cacheExpires);
            cacheCntrl.setUserScope("wsrp:perUser");
        }
        return siteResponse;
    }

    public HandleEventsResponse handleEvents(
            HttpServletRequest req,
            HttpServletResponse res,
            ServletContext sc,
            HandleEventsDocument.HandleEvents handleEvents,
            ContextAdapter contextAdapter) throws IOException
    {
        // This always throws. Adapters that support events have to override this method.
        throw new UnsupportedOperationException(formatter.unsupportedMethod("handleEvents"));
    }

    /**
     * Initialize a client cookie
     *
     * @param req               The HttpServletRequest from the consumer
     * @param res               The HttpServletResponse that represents the response to the consumer
     * @param sc                The ServletContext of the web application
     * @param initCookieRequest The InitCookieRequest for which cookies are being initialized.
     */
    public void initCookie(
            HttpServletRequest req,
            HttpServletResponse res,
            ServletContext sc,
            InitCookieRequest initCookieRequest)
            throws OperationFailedException, IOException
    {
    }

    /**
     * Release the sessions for producer-maintained cookies passed in
     *
     * @param req                  The HttpServletRequest from the consumer
     * @param res                  The HttpServletResponse that represents the response to the consumer
     * @param sc                   The ServletContext of the web application
     * @param releaseSessionRequest
     *                             The ReleaseSessionsRequest for which sessions / cookies are being released.
     * @throws AccessDeniedException
     * @throws InvalidRegistrationException
     * @throws MissingParametersException
     * @throws OperationFailedException
     */
    public void releaseSessions(
            HttpServletRequest req,
            HttpServletResponse res,
            ServletContext sc,
            ReleaseSessionsRequest releaseSessionRequest)
            throws AccessDeniedException, InvalidRegistrationException,
            MissingParametersException, OperationFailedException
    {

    }

    /**
     * The map is keyed by header name, and each value is a List of header values. A null map or a
     * null list is skipped.
     */
    protected static void transferHeaders(Map headers, HttpServletResponse response)
    {
        if (headers != null)
        {
            Iterator it = headers.keySet().iterator();
            while (it.hasNext())
            {
                // Keys that are not Strings cause a ClassCastException here.
                String name = (String) it.next();
                List values = (List) headers.get(name);
                if (values != null)
                {
                    Iterator kIt = values.iterator();
                    while (kIt.hasNext())
                    {
                        // Only String, Integer, Date and Cookie values are used, and values of
                        // other types are silently ignored. Every value is added rather than set,
                        // so repeated names or repeated calls add further headers. For a Cookie
                        // the map key is not used.
                        Object o = kIt.next();
                        if (o instanceof String)   // set header

                            response.addHeader(name, (String) o);
                        else if (o instanceof Integer) // set integer header

                            response.addIntHeader(name, ((Integer) o).intValue());
                        else if (o instanceof Date) // set Date header

                            response.addDateHeader(name, ((Date) o).getTime());
                        else if (o instanceof Cookie) // add new cookie
                            response.addCookie((Cookie) o);
                    }
                }
            }
        }
    }

    /**
     * Adds session information to the response
     *
     * @param runtimeContext Runtime context for this operation
     * @param response       Response being created
     * @param req            Current servlet request
     */
    final protected void addSessionContext(IRuntimeContext runtimeContext,
                                           IUpdateResponse response,
                                           HttpServletRequest req)
    {

        // Without a request there is no session to report.
        if (null == req) return;

        // Get session from request, don't create a new one if none exists
        HttpSession session = req.getSession(false);

        // no session, nothing to do
        if (null == session) return;

        // We are only interested in the sessionId
        String sessionId = session.getId();
        if (sessionId == null) return;

        // If sessionId from a staged cluster, trim unwanted garbage from the end
        sessionId = trimSessionId(sessionId);

        // When the consumer already holds this session ID, any SessionContext already on the
        // response is removed, so the ID is reported only when it changes.
        if (hasSessionChanged(runtimeContext, sessionId))
        {
            // Add the SessionContext element to the response
            ISessionContext sessionCtx = response.addSessionContext();
            initializeSessionContext(sessionCtx, session, sessionId);
        }
        else if (response.getSessionContext() != null)
        {
            response.setSessionContext(null);
        }
    }


    /**
     * Adds session information to the response
     *
     * @param runtimeContext Runtime context for this operation
     * @param response       Response being created
     * @param req            Current servlet request
     */
    final protected void addSessionContext( IRuntimeContext runtimeContext,
                                            GetRenderDependenciesResponse response,
                                            HttpServletRequest req )
    {
        // This mirrors the IUpdateResponse overload for GetRenderDependenciesResponse, which does
        // not go through that interface.
        if ( req == null )
            return;

        // Get session from request, don't create a new one if none exists
        HttpSession session = req.getSession( false );

        // no session, nothing to do
        if ( session == null )
            return;

        // We are only interested in the sessionId
        String sessionID = session.getId();
        if ( sessionID == null )
            return;

        // If sessionId from a staged cluster, trim unwanted garbage from the end
        sessionID = trimSessionId( sessionID );

        if ( hasSessionChanged( runtimeContext, sessionID ) )
        {
            // Add the SessionContext element to the response
            ISessionContext sessionCtx = response.addSessionContext();
            initializeSessionContext( sessionCtx, session, sessionID );
        }
        else if ( response.getSessionContext() != null )
        {
            response.setSessionContext(null);
        }
    }


    /**
     * Adds session information to the response
     *
     * @param runtimeContext Runtime context for this operation
     * @param response       Response being created
     * @param req            Current servlet request
     */
    final protected void addSessionContext(IRuntimeContext runtimeContext,
                                           HandleEventsResponse response,
                                           HttpServletRequest req)
    {

        // Same rules as the other overloads, except the SessionContext lives on a nested
        // UpdateResponse.
        if (req == null)
        {
            return;
        }

        // Get session from request, don't create a new one if none exists
        HttpSession session = req.getSession(false);
        /*
        If there's not session, no need to do anything
         */
        if (session == null)
            return;

        // We are only interested in the sessionId
        String sessionId = session.getId();
        if (sessionId == null)
        {
            return;
        }

        // If sessionId from a staged cluster, trim unwanted garbage from the end
        sessionId = trimSessionId(sessionId);

        // The UpdateResponse is reused if one is already attached, so only one SessionContext
        // parent is ever created.
        if (hasSessionChanged(runtimeContext, sessionId))
        {
            // Add the SessionContext element to the response
            // lazily add the UpdateResponse object to the parent HandleEventsResponse
            IUpdateResponse updateResponse =
                    (response.getUpdateResponse() == null)
                            ? response.addUpdateResponse()
                            : response.getUpdateResponse();
            ISessionContext sessionCtx = updateResponse.addSessionContext();
            initializeSessionContext(sessionCtx, session, sessionId);
        }
        else
        {
            // get or add the UpdateResponse and clear any session context on it
            IUpdateResponse updateResponse =
                    (response.getUpdateResponse() == null)
                            ? response.addUpdateResponse()
                            : response.getUpdateResponse();
            // This branch also adds an UpdateResponse when none exists. Any request with a session
            // therefore leaves the response with an UpdateResponse, even if it has nothing to
            // clear.
            if (updateResponse.getSessionContext() != null)
                updateResponse.setSessionContext(null);
        }
    }


    public WsrpUrlRewriterAdapter createWsrpUrlRewriter(ServletContext servletContext,
            HttpServletRequest request, HttpServletResponse res, ContextAdapter contextAdapter,
            IUrlTemplates producerRewriteTemplates, BasePortletState currentState, WindowMode windowMode)
    {
        // The base createWsrpUrlRewriterContext returns null, so without an override the
        // WsrpUrlRewriter is built with a null context.
        WsrpUrlRewriterContext wrwc = createWsrpUrlRewriterContext(servletContext, request, contextAdapter,
                producerRewriteTemplates, currentState, windowMode);
        WsrpUrlRewriter wsrpUrlRewriterDelegate = new WsrpUrlRewriter(wrwc);
        return new DefaultURLRewriterAdapter(wsrpUrlRewriterDelegate);
    }

    /**
     * An opportunity for portlets with state-ful URLs to initialize
     * their WsrpUrlRewriter in a manner that takes into account the current
     * state.
     * <p/>
     * Normally an overriding implementation in a subclass should create the
     * WsrpUrlRewriterContext with information about the state of the portlet
     * held in the incoming HttpServletRequest servletRequest or in the currentState
     * instance variable.
     *
     * @param producerRewriteTemplates Information about how the parent application
     *                                 has rewritten extra URLs.  See the doc
     *                                 of IUrlTemplates for more information
     * @return the rewriter context; null in this base implementation
     */
    protected WsrpUrlRewriterContext createWsrpUrlRewriterContext(ServletContext servletContext, HttpServletRequest servletRequest, ContextAdapter contextAdapter, IUrlTemplates producerRewriteTemplates, BasePortletState currentState, WindowMode windowMode)
    {
        return null;
    }


    protected boolean getProducerRewritesUrls(ServletContext servletContext)
    {
        ProducerConfig producerConfig = ProducerConfig.getInstance(servletContext);
        // The explicit exception names the ProducerConfig class, so a missing configuration for
        // this web application is identifiable from the message.
        if (producerConfig == null)
        {
            throw new NullPointerException(ProducerConfig.class.getName());
        }

        return producerConfig.getRewriteUrls();
    }

    /**
     * Initializes the SessionContext response object with the session data
     * */
    private void initializeSessionContext( ISessionContext sessionCtx,
                                           HttpSession session,
                                           String sessionID )
    {
        // A null session or ID leaves sessionCtx untouched, with neither ID nor expiry set.
        if ( session == null || sessionID == null )
            return;

        sessionCtx.setSessionID( sessionID );
        // The expiry is the session's max inactive interval in seconds, as the servlet API defines
        // it.
        sessionCtx.setSessionExpires( session.getMaxInactiveInterval() );
    }


    /**
     * If the <code>sessionId</code> is from a staged cluster, trim unwanted garbage from the end
     * The session id has that form: <code>session id</code>!<code>JVM Id</code>
     * We only keep the session id part
     */
    static private String trimSessionId(String sessionId)
    {
        // Only the text after the last "!" is removed. For example, "a1b2!jvm7" becomes "a1b2" and
        // "x!y!z" becomes "x!y". An ID without "!" is returned unchanged.
        int endPos = sessionId.lastIndexOf("!");
        if (endPos >= 0)
            sessionId = sessionId.substring(0, endPos);

        return sessionId;
    }


    /**
     * Compares the producer's runtime context against the current context
     * to determine if the session has changed
     *
     * @param runtimeContext The RuntimeContext as sent by the consumer
     * @param sessionId      Current session ID
     * @return true if the session changed, false otherwise.
     */
    static private boolean hasSessionChanged(IRuntimeContext runtimeContext, String sessionId)
    {
        // It is assumed that the session changed if the supplied IDs don't match
        String oldSessionId = runtimeContext.getSessionID();
        // sessionId must be non-null. A consumer that sent no session ID, which makes oldSessionId
        // null, always counts as a change.
        return !(sessionId.equals(oldSessionId));
    }
}
