package com.bea.wsrp.producer.container;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.common.proxy.LocalProxyHandShaker;
import com.bea.wsrp.logging.LoggableHttpResponse;
import com.bea.wsrp.logging.MessageMonitor;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.handlers.Deployable;
import com.bea.wsrp.producer.handlers.ServiceHandler;
import com.bea.wsrp.producer.handlers.management.PortletManagementServiceHandler;
import com.bea.wsrp.producer.handlers.markup.MarkupServiceHandler;
import com.bea.wsrp.producer.handlers.metadata.ServiceDescriptionServiceHandler;
import com.bea.wsrp.producer.handlers.registration.RegistrationServiceHandler;
import com.bea.wsrp.producer.i18n.ProducerLogger;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.producer.types.wsrp_producer_config.WsrpProducerConfigDocument;
import com.bea.wsrp.transport.i18n.TransportLogger;
import com.bea.wsrp.transport.soap.Message;
import com.bea.wsrp.transport.soap.MessageException;
import com.bea.wsrp.util.Constants;
import com.bea.wsrp.util.DomUtils;
import com.bea.wsrp.util.ServerAdapter;

import java.io.ByteArrayOutputStream;
import java.security.AccessController;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import weblogic.security.Security;
import weblogic.security.SubjectUtils;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;
import weblogic.servlet.internal.WebAppServletContext;
import weblogic.servlet.internal.session.SessionInternal;
import weblogic.servlet.security.ServletAuthentication;
import weblogic.servlet.security.internal.SecurityModule;

/**
 * Singleton that dispatches each SOAP request to the handler registered for its body element
 * QName. Before dispatch it logs the sent user in or out of the servlet request.
 */
public class ProducerEndPoint {

    /**
     * The kernel identity is needed to push a subject onto the security stack in doLoginOrLogout.
     * It is obtained once, inside doPrivileged.
     */
    private static final AuthenticatedSubject KERNELID = (AuthenticatedSubject) AccessController.doPrivileged(PrivilegedActions
            .getKernelIdentityAction());
    /**
     * Internal session attribute that records which user this endpoint logged in. Logout only
     * happens for the user recorded here, so users authenticated by other means are never logged
     * out.
     */
    private static final String WSRP_AUTHED_USER = "wsrp-authed-user";
    private static final Debug debug = Debug.getInstance(ProducerEndPoint.class);
    private static final ProducerExceptionTextFormatter formatter = new ProducerExceptionTextFormatter();
    /**
     * The collection of handlers
     */
    private Map<QName, ServiceHandler> handlerRegistry;
    /**
     * The singleton instance of the container
     */
    private static ProducerEndPoint instance;

    private ServletContext servletContext;

    /**
     * The array of handlers classes supported by this container
     */
    private Class[] handlerClasses = {MarkupServiceHandler.class, ServiceDescriptionServiceHandler.class,
            RegistrationServiceHandler.class, PortletManagementServiceHandler.class};

    private ProducerEndPoint() {
    }


    /**
     * Synchronized so that concurrent first callers share one instance. The instance has no
     * handlers until init is called.
     */
    public static synchronized ProducerEndPoint getInstance() {
        if (instance == null) {
            instance = new ProducerEndPoint();
        }
        return instance;
    }

    /**
     * After this call, getInstance returns a fresh instance whose handlerRegistry is null until
     * init runs again.
     */
    public static synchronized void destroy() {
        instance = null;
    }

    /**
     * When the producer is disabled, handlerRegistry stays null and no handler is created.
     */
    public void init(ServletContext servletContext) {
        this.servletContext = servletContext;
        if (ProducerConfig.getInstance(servletContext).isEnabled()) {
            handlerRegistry = new HashMap<QName, ServiceHandler>();

            // A handler that fails to load or initialise is logged and skipped. Its operations are
            // left out of the registry, so requests for them get a fault rather than stopping the
            // other handlers.
            for (Class<ServiceHandler> clazz : handlerClasses) {
                try {
                    // instantiate and initialise the service handler
                    ServiceHandler handler = clazz.newInstance();
                    handler.init(servletContext);
                    // put operations in registry
                    QName[] services = handler.getSupportedOperations();
                    for (int i = 0; i < services.length; i++) {
                        // If two handlers claim the same operation, the later class in
                        // handlerClasses wins.
                        handlerRegistry.put(services[i], handler);
                    }
                    if (debug.ON) debug.out("Registered " + clazz.getName() + " for " + services.length + " operations");
                } catch (NoClassDefFoundError ncdfe) {
                    debug.out(ncdfe);
                    ProducerLogger.logHandlerClassNotFountException(ServerAdapter.getWebAppName(servletContext), clazz.getName());
                } catch (InstantiationException ie) {
                    debug.out(ie);
                    ProducerLogger.logHandlerInstantiationException(ServerAdapter.getWebAppName(servletContext), clazz.getName());
                } catch (IllegalAccessException iae) {
                    debug.out(iae);
                    ProducerLogger.logHandlerIllegalAccessException(ServerAdapter.getWebAppName(servletContext), clazz.getName());
                } catch (Throwable t) {
                    debug.out(t);
                    ProducerLogger.logHandlerInstantiationException(ServerAdapter.getWebAppName(servletContext), clazz.getName());
                }
            }//for handlers in array
        } //if this processor is enabled
    }


    public void processNow(Message message, HttpServletRequest request, HttpServletResponse response,
                           AuthenticatedSubject subject, Message responseMessage) {
        // if message monitoring is on, wrap the response so its headers can be logged
        HttpServletResponse httpResponse = response;
        // An already wrapped response is not wrapped again, so headers are collected once.
        if (MessageMonitor.isMonitorEnabled(servletContext) && !(httpResponse instanceof LoggableHttpResponse)) {
            httpResponse = new LoggableHttpResponse(httpResponse);
        }
        // validate the message; a failure is only logged
        try {
            // Validation is advisory: a failure is logged with the pretty-printed message and
            // processing continues.
            ServerAdapter.validate(message);
        } catch (Throwable t) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                message.getSoapPart().prettyPrint(baos);
                TransportLogger.logFailedToValidateMessage(baos.toString(), t);
            } catch (Throwable tt) {
                debug.out(tt);
            }
        }
        //check which type of message handler we need
        QName requestType = null;
        try {
            requestType = message.getSoapPart().getBodyType();
        } catch (MessageException me) {
            debug.out(me);
        }

        // Runs even when the body type could not be read. A null requestType prevents any new
        // login but still allows logout.
        doLoginOrLogout(subject, request, requestType);

        // An unreadable body gets status 500 and a client fault.
        if (requestType == null) {
            // fault and status code
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            try {
                responseMessage.getSoapPart()
                        .setFault(formatter.malformedSOAPRequest(), Constants.Faults.Generic.CLIENT_FAULT, null);
            } catch (Throwable t) {
                debug.out(t);
            }
        } else {
            ServiceHandler handler = handlerRegistry.get(requestType);
            if (handler != null) {
                try {
                    // ensure any handler deploys are updated
                    for (Iterator i = handlerRegistry.values().iterator(); i.hasNext();) {
                        ServiceHandler serviceHandler = (ServiceHandler) i.next();
                        if (serviceHandler instanceof Deployable) {
                            ((Deployable) serviceHandler).ensureRedeploy(servletContext);
                        }
                    }
                    if (handler instanceof Deployable) {
                        ((Deployable) handler).ensureRedeploy(servletContext);
                    }

                    // check if this uri is registered with the local proxy.
                    LocalProxyHandShaker localProxyHandShaker = LocalProxyHandShaker.getInstance();
                    String uri = request.getRequestURI();
                    if (debug.ON) debug.out("Checking localProxyHandShaker with the uri [" + uri + "]");
                    // The local proxy is enabled only for URIs already registered with the
                    // handshaker.
                    if (localProxyHandShaker.containsEntry(uri)) {
                        if (debug.ON) debug.out("Enabling local proxy for the request uri [" + uri + "]");
                        localProxyHandShaker.enableLocalProxy(uri);
                    }

                    // defer to the handler corresponding to the operation type for request processing
                    ServiceHandler.InvocationType invocationType = getInvocationType(request, requestType);
                    handler.service(request, httpResponse, servletContext, invocationType, message, responseMessage);
                } catch (Throwable t) {
                    try {
                        ProducerLogger.internalServerError(t);
                        responseMessage.getSoapPart()
                                .setFault(formatter.internalServerError(t.getMessage()), requestType.getNamespaceURI(), t);
                    } catch (Throwable tt) {
                        debug.out(tt);
                    }
                }//try-catch
            } else {
                //special case for V2-only operations
                if (requestType.equals(Constants.V2.Operations.copyPortlets) ||
                        requestType.equals(Constants.V2.Operations.setExportLifetime) ||
                        requestType.equals(Constants.V2.Operations.setPortletsLifetime) ||
                        requestType.equals(Constants.V2.Operations.getPortletsLifetime) ||
                        requestType.equals(Constants.V2.Operations.getRegistrationLifetime) ||
                        requestType.equals(Constants.V2.Operations.setRegistrationLifetime)) {
                    try {
                        String prefix = DomUtils.getPrefixForNamespace("urn:oasis:names:tc:wsrp:v2:types");
                        QName faultCode = new QName("urn:oasis:names:tc:wsrp:v2:types",
                                "OperationNotSupported",
                                prefix);
                        responseMessage.getSoapPart().setFault(formatter.unsupportedOperation(requestType), faultCode, null);
                    } catch (Throwable t) {
                        debug.out(t);
                    }
                } else {
                    // didn't find handler for this operation - that means it isn't supported!!
                    try {
                        responseMessage.getSoapPart()
                                .setFault(formatter.requestNotUnderstood(requestType), requestType.getNamespaceURI(), null);
                    } catch (Throwable t) {
                        debug.out(t);
                    }
                }
            }//if found handler
        }//if request type is not null
        // Headers set on the wrapped response are copied into the SOAP response's MIME headers,
        // one entry per value, so they reach the consumer.
        if (httpResponse instanceof LoggableHttpResponse) {
            LoggableHttpResponse loggableResponse = (LoggableHttpResponse) httpResponse;
            Map<String, List<String>> headers = loggableResponse.getHeaders();
            Iterator<String> iterator = headers.keySet().iterator();
            while (iterator.hasNext()) {
                String name = iterator.next();
                Iterator<String> valueIterator = headers.get(name).iterator();
                while (valueIterator.hasNext()) {
                    String value = valueIterator.next();
                    responseMessage.addMimeHeader(name, value);
                }
            }
        }
    }

    /**
     * LOCAL when the "_PAYLOAD_" attribute is present. MIME only when attachment markup transport
     * is configured, the request is not in the V2 namespace and Accept contains multipart/related.
     * Otherwise DEFAULT.
     */
    private static ServiceHandler.InvocationType getInvocationType(HttpServletRequest request, QName requestType) {
        ServiceHandler.InvocationType invocationType = ServiceHandler.InvocationType.DEFAULT;
        if (request.getAttribute("_PAYLOAD_") != null) {
            invocationType = ServiceHandler.InvocationType.LOCAL;
            // The marker is removed, so a second call on the same request no longer yields LOCAL.
            request.removeAttribute("_PAYLOAD_");
        } else if (WsrpProducerConfigDocument.WsrpProducerConfig.ServiceConfig.Markup.Transport.ATTACHMENT
                .equals(ProducerConfig.getInstance().getMarkupTransport()) &&
                !"urn:oasis:names:tc:wsrp:v2".equals(requestType.getNamespaceURI())) {
            // only support this for V1
            String accept = request.getHeader("Accept");
            if (accept != null && accept.contains("multipart/related")) {
                invocationType = ServiceHandler.InvocationType.MIME;
            }
        }
        return invocationType;
    }

    /**
     * Reconciles three users: the one sent in the subject, the one on the servlet request, and the
     * one this endpoint marked in the session.
     */
    private void doLoginOrLogout(AuthenticatedSubject subject, HttpServletRequest request, QName requestType) {
        // we process the request to find out who should be logged in
        // and check the request to see who is logged in
        // we logout/login as appropriate;
        // for a releaseSessions request no ServletAuthentication.runAs is done

        final String sentUser = subject == null ? null : SubjectUtils.getUsername(subject);

        // in some auth mechanisms the current user may
        // be null. So before calling .equals() method
        // we need to check for nullity.
        final Principal currentUserPrincipal = request.getUserPrincipal();
        final String currentUser = currentUserPrincipal == null ? null : currentUserPrincipal.getName();

        // query ONLY if a session already exists to avoid
        // (1) unnecessary interaction with cookies etc and
        // (2) creating a session when there may be no need for it
        final SessionInternal internalSession = (SessionInternal) request.getSession(false);
        final String sessionUser = internalSession == null ? null
                : (String) internalSession.getInternalAttribute(WSRP_AUTHED_USER);

        debug.out("Sent user", sentUser);
        debug.out("Current user", currentUser);
        debug.out("Session user", sessionUser);

        if (sentUser != null) {
            // No login when the current user is the sent user, or is not the marked user. For
            // example, sent "a", current "b", session null keeps "b". Sent "a", current "b",
            // session "b" falls through to runAs("a").
            if (currentUser != null && (sentUser.equals(currentUser) || !currentUser.equals(sessionUser))) {
                // a user is already logged in: either the sent user or one
                // that was not marked in the session as logged in here
                if (currentUserPrincipal != null) {
                    // we have to check if the web user and ejb user
                    // are out-of-whack
                    final Subject ejbSubject = Security.getCurrentSubject();
                    final Principal ejbPrincipal = SubjectUtils.getUserPrincipal(ejbSubject);
                    // The web principal and the thread's EJB principal can differ. The web subject
                    // is then pushed so that later calls run as the web user.
                    if (!currentUserPrincipal.equals(ejbPrincipal)) {
                        // if they are not equal then we push the web subject of this user on stack
                        final AuthenticatedSubject webSubject = SecurityModule
                                .getCurrentUser(((WebAppServletContext) servletContext).getServer(), request);
                        SecurityServiceManager.pushSubject(KERNELID, webSubject);
                    }
                }
            } else
            // nobody is logged in, or the user marked in the session differs from the sent user:
            // login unless this is a releaseSessions request, where the token represents the user
            // who created the session; they may have been logged out in the meantime
            if (requestType != null
                    && !requestType.getLocalPart().equals(Constants.Operations.releaseSessions.getLocalPart())) {
                // set the new user on the servlet request
                ServletAuthentication.runAs(subject, request);
                // after runAs() use the session that is returned now
                // and mark it as having this user
                final SessionInternal newSession = (SessionInternal) request.getSession(true);
                // The marker is written to the session obtained after runAs, so it reaches a later
                // logout decision for this user.
                newSession.setInternalAttribute(WSRP_AUTHED_USER, sentUser);
            }
        } else //logout
        // sentUser == null so logout the user marked in the session
        if (sentUser == null && currentUser != null && currentUser.equals(sessionUser)) {
            internalSession.setInternalAttribute(WSRP_AUTHED_USER, null);
            ServletAuthentication.logout(request);
        }
    }

}
