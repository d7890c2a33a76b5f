/*
 * Declares the producer-side markup operations a WSRP service handler calls, each working against
 * the servlet request, response and context of the incoming call. Markup is split across two
 * calls: prepareGetMarkup returns a RenderState, and doGetMarkup takes a RenderState back along
 * with the same registration, portlet, runtime, user, markup and navigational contexts, so a
 * caller can carry state from the prepare step into the render step. The remaining operations take
 * a bundled request object instead of separate context arguments, and two of them return nothing.
 * Failures are reported as checked WSRP fault exceptions, which differ per method.
 */
package com.bea.wsrp.producer.service;

import com.bea.wsrp.bind.markup.GetRenderDependenciesRequest;
import com.bea.wsrp.bind.markup.GetRenderDependenciesResponse;
import com.bea.wsrp.bind.markup.HandleEventsRequest;
import com.bea.wsrp.bind.markup.HandleEventsResponse;
import com.bea.wsrp.bind.markup.InitCookieRequest;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionRequest;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionResponse;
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
import com.bea.wsrp.faults.PortletStateChangeRequiredException;
import com.bea.wsrp.faults.UnsupportedLocaleException;
import com.bea.wsrp.faults.UnsupportedMimeTypeException;
import com.bea.wsrp.faults.UnsupportedModeException;
import com.bea.wsrp.faults.UnsupportedWindowStateException;
import com.bea.wsrp.model.IPortletContext;
import com.bea.wsrp.model.IRegistrationContext;
import com.bea.wsrp.model.markup.IMarkupParams;
import com.bea.wsrp.model.markup.INavigationalContext;
import com.bea.wsrp.model.markup.IRuntimeContext;
import com.bea.wsrp.model.markup.IUrlTemplates;
import com.bea.wsrp.model.markup.IUserContext;
import com.bea.wsrp.producer.container.ContextAdapter;
import com.bea.wsrp.producer.handlers.RenderState;
import com.bea.wsrp.producer.handlers.ServiceHandler;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each of the seven methods takes an HttpServletRequest, HttpServletResponse and ServletContext
 * first, so an implementation can read and write the servlet exchange directly instead of only
 * returning a response object.
 */
public interface MarkupService
{
    /**
     * Takes the URL templates, which doGetMarkup does not, and returns the RenderState that is
     * later handed to doGetMarkup. Unlike doGetMarkup it does not declare
     * InconsistentParametersException or InvalidRegistrationException, so those checks can't
     * surface as checked faults here.
     */
    RenderState prepareGetMarkup(HttpServletRequest req,
                                 HttpServletResponse res,
                                 ServletContext sc,
                                 IRegistrationContext iRegistrationContext,
                                 IPortletContext iPortletContext,
                                 IRuntimeContext iRuntimeContext,
                                 IUserContext iUserContext,
                                 IMarkupParams iMarkupParams,
                                 IUrlTemplates iUrlTemplates,
                                 INavigationalContext iNavigationalContext,
                                 ContextAdapter contextAdapter,
                                 ServiceHandler.InvocationType invocationType)
        throws MissingParametersException,
               OperationFailedException,
               InvalidUserCategoryException,
               InvalidHandleException,
               InvalidCookieException,
               InvalidSessionException,
               UnsupportedModeException,
               UnsupportedWindowStateException,
               UnsupportedLocaleException,
               UnsupportedMimeTypeException,
               IOException;

    /**
     * Consumes a RenderState of the type prepareGetMarkup returns, together with contexts matching
     * that call's arguments except the URL templates. The invocation type is passed to both markup
     * methods, so the two steps see the same value when a caller passes it through unchanged.
     */
    RenderState doGetMarkup(HttpServletRequest req,
                            HttpServletResponse res,
                            ServletContext sc,
                            IRegistrationContext iRegistrationContext,
                            IPortletContext iPortletContext,
                            IRuntimeContext iRuntimeContext,
                            IUserContext iUserContext,
                            IMarkupParams iMarkupParams,
                            INavigationalContext iNavigationalContext,
                            ContextAdapter contextAdapter,
                            RenderState renderState, ServiceHandler.InvocationType invocationType)
        throws InconsistentParametersException,
               InvalidRegistrationException,
               MissingParametersException,
               OperationFailedException,
               InvalidUserCategoryException,
               InvalidHandleException,
               InvalidCookieException,
               InvalidSessionException,
               UnsupportedModeException,
               UnsupportedWindowStateException,
               UnsupportedLocaleException,
               UnsupportedMimeTypeException,
               IOException;

    /**
     * Receives the interaction as one PerformBlockingInteractionRequest while URL templates and
     * the context adapter arrive as separate arguments. It is one of two methods that declare
     * PortletStateChangeRequiredException, the other being handleEvents.
     */
    PerformBlockingInteractionResponse performInteraction(HttpServletRequest req,
                                                          HttpServletResponse res,
                                                          ServletContext sc,
                                                          PerformBlockingInteractionRequest performBlockingInteractionRequest,
                                                          IUrlTemplates iUrlTemplates,
                                                          ContextAdapter contextAdapter)
            throws InconsistentParametersException, InvalidRegistrationException, MissingParametersException,
            OperationFailedException, InvalidUserCategoryException, InvalidHandleException, InvalidCookieException,
            InvalidSessionException, UnsupportedModeException, UnsupportedWindowStateException,
            UnsupportedLocaleException, UnsupportedMimeTypeException, PortletStateChangeRequiredException,
            IOException;

    /**
     * Declares no IOException, so implementations must handle I/O failures inside the method or
     * wrap them in one of the declared faults such as OperationFailedException. Two fault types
     * are written fully qualified although both are also imported; they name the same classes as
     * the imported ones.
     */
    GetRenderDependenciesResponse getRenderDependencies(HttpServletRequest httpServletRequest,
                                                        HttpServletResponse httpServletResponse,
                                                        ServletContext servletContext,
                                                        GetRenderDependenciesRequest getRenderDependenciesRequest,
                                                        ContextAdapter contextAdapter) 
            throws com.bea.wsrp.faults.InvalidUserCategoryException, com.bea.wsrp.faults.InconsistentParametersException, 
            InvalidRegistrationException, MissingParametersException, OperationFailedException, InvalidHandleException, 
            InvalidCookieException, InvalidSessionException, UnsupportedModeException, UnsupportedWindowStateException, 
            UnsupportedLocaleException, UnsupportedMimeTypeException;

    /**
     * Declares PortletStateChangeRequiredException like performInteraction, but not
     * InconsistentParametersException, which performInteraction, doGetMarkup and
     * getRenderDependencies all declare.
     */
    HandleEventsResponse handleEvents(HttpServletRequest httpServletRequest,
                                      HttpServletResponse httpServletResponse, ServletContext servletContext,
                                      HandleEventsRequest handleEventsRequest, ContextAdapter contextAdapter) throws 
            InvalidRegistrationException, MissingParametersException, OperationFailedException, 
            InvalidUserCategoryException, InvalidHandleException, InvalidCookieException, InvalidSessionException, 
            UnsupportedModeException, UnsupportedWindowStateException, UnsupportedLocaleException, 
            UnsupportedMimeTypeException, PortletStateChangeRequiredException, java.io.IOException;

    /**
     * Returns nothing, so any result reaches the consumer only through the servlet response. Its
     * declared faults are limited to registration, operation failure and I/O.
     */
    void initCookie(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext,
                    InitCookieRequest initCookieRequest) throws  InvalidRegistrationException,
            OperationFailedException, java.io.IOException;

    /**
     * Also returns nothing, and is the only method here that declares AccessDeniedException; it
     * declares no IOException, so I/O problems have to be mapped to one of the listed faults.
     */
    void releaseSessions(HttpServletRequest request, HttpServletResponse response,
                         ServletContext servletContext, ReleaseSessionsRequest releaseSessionsRequest)
            throws AccessDeniedException, InvalidRegistrationException, MissingParametersException,
            OperationFailedException;
}
