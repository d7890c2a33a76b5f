/*
 * Adapts the WSRP markup, interaction and event operations to Faces portlets, keeping view state
 * as a content URI and a root URI on a FacesPortletState. doGetMarkup and performInteraction both
 * resolve the URI to use (root URI first, then content URI, then the descriptor default) and write
 * it back to both fields. Each then builds a FacesUrlRewriter, gets a FacesContentStub for it and
 * registers the descriptor's Faces event mappings. It wraps the servlet request and response in
 * Faces ones, then renders or processes an action. During an action, the inner dispatcher runs
 * Faces navigation to ".do" URIs as page flow actions, and either records a redirect or switches
 * the Faces view to the page flow's in-progress URI. handleEvents fires events through the
 * ContextAdapter and reports the handle, navigational state, mode and window state the events
 * leave behind.
 */
package com.bea.wsrp.producer.adapter.faces;

import com.bea.p13n.util.debug.Debug;
import com.bea.portlet.adapter.PageFlowActionHandler;
import com.bea.portlet.adapter.PageFlowActionHandlerContext;
import com.bea.portlet.adapter.faces.FacesAdapterFactory;
import com.bea.portlet.adapter.faces.FacesContentStub;
import com.bea.portlet.adapter.faces.FacesRequest;
import com.bea.portlet.adapter.faces.FacesResponse;
import com.bea.portlet.adapter.faces.context.FacesContextImpl;
import com.bea.portlet.adapter.scopedcontent.AdapterFactory;
import com.bea.portlet.adapter.scopedcontent.PersistedRequestAttributes;
import com.bea.portlet.adapter.scopedcontent.ScopedContentStub;
import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.bind.markup.GetMarkupResponse;
import com.bea.wsrp.bind.markup.HandleEventsRequest;
import com.bea.wsrp.bind.markup.HandleEventsResponse;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionRequest;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionResponse;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.faults.PortletStateChangeRequiredException;
import com.bea.wsrp.faults.TransportException;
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
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterAdapter;
import com.bea.wsrp.producer.container.BasePortletAdapter;
import com.bea.wsrp.producer.container.BasePortletState;
import com.bea.wsrp.producer.container.ContextAdapter;
import com.bea.wsrp.producer.container.ServletResponseImpl;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.descriptor.WindowMode;
import com.bea.wsrp.producer.handlers.RenderState;
import com.bea.wsrp.producer.handlers.ServiceHandler;
import com.bea.wsrp.producer.handlers.markup.MarkupServiceHandler;
import com.bea.wsrp.util.WsrpConstantUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.application.Application;
import javax.faces.application.ViewHandler;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.beehive.netui.core.urls.URLRewriter;
import org.apache.beehive.netui.pageflow.PageFlowUtils;
import org.apache.beehive.netui.pageflow.internal.InternalUtils;
import org.apache.beehive.netui.pageflow.scoping.ScopedRequest;
import org.apache.beehive.netui.pageflow.scoping.ScopedResponse;

/**
 * This class implements the adapter interface for WSRP 2.0 compliant Faces portlets.
 */
public class FacesPortletAdapter extends BasePortletAdapter
{
   /**
    * Returns a FacesPortletState for the portlet described by the request.
    */

   public BasePortletState getPortletState( GetMarkupRequest getRequest, INavigationalContext nc, PortletStateChange psc,
                                           HttpServletRequest request, HttpServletResponse response, ServletContext sc )
      throws IOException, OperationFailedException
   {
      // The descriptor is looked up from the registration and portlet context carried by the
      // getMarkup request; a new state object is created on every call, holding the navigational
      // context and the state-change policy passed in.
      IRegistrationContext regContext = getRequest.getRegistrationContext();
      IPortletContext portletContext = getRequest.getPortletContext();
      PortletDescriptor descriptor = getPortletDescriptor( regContext, portletContext );
      return new FacesPortletState( descriptor, getRequest, nc, psc );
   }

   public RenderState prepareGetMarkup( HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                                        ServletContext servletContext, IRegistrationContext regContext,
                                        IPortletContext portletContext, IRuntimeContext runtimeContext,
                                        IUserContext userContext, IMarkupParams markupParams, IUrlTemplates urlTemplates,
                                        INavigationalContext nc, ContextAdapter ca, ServiceHandler.InvocationType type )
      throws IOException
   {
      PortletDescriptor descriptor = getPortletDescriptor( regContext, portletContext );
      // The response must be a ServletResponseImpl, because the content type is read through that
      // class; any other response type fails with a ClassCastException. The two null arguments and
      // the descriptor's cache expiry are passed to the base class unchanged.
      GetMarkupResponse getMarkupResponse =
         createGetMarkupResponse( runtimeContext, servletRequest.getSession( false ), servletContext,
                                  servletResponse.getLocale(),
                                  ( ( ServletResponseImpl ) servletResponse ).getResponseContentType(),
                                  servletResponse.getCharacterEncoding(), null, null, descriptor.getCacheExpires(), type );

      // Create RenderState
      FacesPortletRenderState renderState = new FacesPortletRenderState( getMarkupResponse );
      //Store the response content type on the RenderState so it is kept when the cache is flushed.
      renderState.setResponseContentType( getMarkupResponse.getMarkupContext().getMimeType() );
      // No markup is produced here; the returned render state is later handed back to doGetMarkup.
      return renderState;
   }

   /**
    * doGetMarkup generates the content for the portlet and writes it to the response.
    *
    */

   public RenderState doGetMarkup( HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                                   ServletContext servletContext, IRegistrationContext regContext,
                                   IPortletContext portletContext, IRuntimeContext runtimeContext, IUserContext userContext,
                                   IMarkupParams markupParams, INavigationalContext nc, ContextAdapter ca,
                                   RenderState renderState, ServiceHandler.InvocationType type )
      throws IOException
   {

      //For Faces portlets, the content to render is looked up on the portlet state. If not set there,
      //the content defaults to the portlet state's default content URI.

      Throwable exception = null;
      // Runtime exceptions and errors escape unchanged through the catch blocks below, while any
      // other throwable from this block is wrapped in an OperationFailedException.
      try
      {
         // The context adapter must hold a FacesPortletState here, or the cast fails.
         FacesPortletState state = ( FacesPortletState ) ca.getPortletState();
         String contentURI = null;
         String rootUri = state.getRootUri();
         // A root URI of only whitespace counts as unset. For example, a root URI of "  " with a
         // null content URI falls through both checks and ends up with the default content URI.
         if ( rootUri != null && ! rootUri.trim().equals( "" ) )
         {
            contentURI = rootUri;
         }
         else
         {
            if ( state != null )
            {
               contentURI = state.getContentUri();
            }

            if ( contentURI == null || contentURI.trim().equals( "" ) )
            {
               contentURI = state.getDefaultContentURI();
            }
         }

         // Both fields get the resolved URI, so on the next request the root URI is non-empty and
         // wins the resolution above.
         state.setContentUri( contentURI );
         state.setRootUri( contentURI );

         IUrlTemplates parserTemplates = null;
         // The templates are fetched even when they will not be used, because the same call also
         // decides what the rewriter gets.
         parserTemplates = MarkupServiceHandler.getTemplates( runtimeContext, portletContext, servletRequest, servletContext );

         //these templates are only passed to the rewriter when the producer rewrites URLs.
         boolean producerRewritesUrls = getProducerRewritesUrls( servletContext );
         // When the consumer rewrites URLs, the rewriter gets null templates and leaves URL
         // rewriting to the consumer.
         final IUrlTemplates producerRewriteTemplates = ( producerRewritesUrls == false ) ? null : parserTemplates;

         FacesUrlRewriter rewriter = new FacesUrlRewriter( state, producerRewriteTemplates );

         FacesContentStub stub = FacesAdapterFactory.getFacesContentStub( rewriter );
         // The control data is cast without a check, so the descriptor must store a
         // String-to-String map under this key; it is passed to the stub as it is.
         Map<String, String> facesEventMappings =
            ( Map<String, String> ) state.getPortletDescriptor().getControlData( "faces_events_control_key" );
         stub.registerFacesEventMappings( facesEventMappings );

         // The context path is stripped so the Faces request sees a path inside the web
         // application; for example, "/portal/faces/page.jsp" under context "/portal" becomes
         // "/faces/page.jsp". The scope key keeps this portlet's Faces state apart from other
         // portlets'.
         FacesRequest facesRequest = stub.getFacesRequest( servletRequest, stripContextPath( contentURI, servletRequest ), state.getScopeKey() );
         FacesResponse facesResponse = stub.getFacesResponse( servletContext, facesRequest, servletResponse );

         try
         {
            // Markup is written to the servlet response during render.
            stub.render( servletContext, facesRequest, facesResponse );
         }
         catch ( Throwable e )
         {
            // A failure during render is stored on the Faces response instead of being thrown, so
            // it is picked up in the same way as a cause set by the stub itself.
            facesResponse.setExceptionCause( e );
         }

         //content is written to the stream during render, so no need to set it here.
         exception = facesResponse.getExceptionCause();
      }
      catch ( RuntimeException e )
      {
         throw e;
      }
      catch ( Error e )
      {
         throw e;
      }
      catch ( Throwable e )
      {
         throw new OperationFailedException( e.getMessage(), e );
      }

      // OperationFailedException causes are rethrown as they are; any other cause is wrapped,
      // keeping its message.
      if ( null != exception )
      {
         if ( exception instanceof OperationFailedException )
            throw ( OperationFailedException ) exception;
         else
         {
            throw new OperationFailedException( exception.getMessage(), exception );
         }
      }
      return renderState;
   }


   /**
    * Faces implementation of processAction. Execute the action passed in.
    * Based on the action's result, set the wsrp specific information such
    * as update response, redirect information and/or errors.
    *
    */

   public PerformBlockingInteractionResponse performInteraction( HttpServletRequest servletRequest,
                                                                 HttpServletResponse servletResponse,
                                                                 ServletContext servletContext,
                                                                 PerformBlockingInteractionRequest interactionRequest,
                                                                 IUrlTemplates urlTemplates, ContextAdapter ca )
      throws IOException
   {
      // The URI is resolved the same way as in doGetMarkup, so an action runs against the view
      // that was last rendered.
      FacesPortletState state = ( FacesPortletState ) ca.getPortletState();

      String contentURI = null;
      String rootUri = state.getRootUri();
      if ( rootUri != null && ! rootUri.trim().equals( "" ) )
      {
         contentURI = rootUri;
      }
      else
      {
         if ( state != null )
         {
            contentURI = state.getContentUri();
         }

         if ( contentURI == null || contentURI.trim().equals( "" ) )
         {
            contentURI = state.getDefaultContentURI();
         }
      }

      state.setContentUri( contentURI );
      state.setRootUri( contentURI );

      // Unlike doGetMarkup, the rewriter here always gets the templates passed in by the caller.
      FacesUrlRewriter rewriter = new FacesUrlRewriter( state, urlTemplates );
      FacesContentStub stub = FacesAdapterFactory.getFacesContentStub( rewriter );

      Map<String, String> facesEventMappings =
         ( Map<String, String> ) state.getPortletDescriptor().getControlData( "faces_events_control_key" );
      stub.registerFacesEventMappings( facesEventMappings );
      FacesRequest facesRequest = stub.getFacesRequest( servletRequest, stripContextPath( contentURI, servletRequest ), state.getScopeKey() );
      FacesResponse facesResponse = stub.getFacesResponse( servletContext, facesRequest, servletResponse );
      // The dispatcher built here intercepts navigation to ".do" URIs during the action. Anything
      // this call throws is not caught in this method.
      stub.processAction( servletContext, facesRequest, facesResponse,
                          new NavigationHandlerRequestDispatcherImpl( state, servletContext, facesRequest, facesResponse, rewriter ) );

      PerformBlockingInteractionResponse performBlockingInteractionResponse = new PerformBlockingInteractionResponse();

      IPortletContext portletContext = interactionRequest.getPortletContext();
      String incomingPortletHandle = portletContext.getPortletHandle();
      // The handle is read from the state after the action, so it reflects any handle change made
      // during processing.
      String outgoingPortletHandle = ca.getPortletState().getPortletHandle();

      // A different outgoing handle means the interaction moved the portlet to another handle. A
      // read-only or read-write state change request is rejected.
      if ( ! outgoingPortletHandle.equals( incomingPortletHandle ) )
      {
         // The portlet handle changed during the interaction; fail if state changes are not allowed.

         IInteractionParams interactionParams = interactionRequest.getInteractionParams();
         // A read-only request cannot accept a new handle, and a read-write request must not
         // receive a clone; any other state-change value lets the new handle through.
         if ( interactionParams.getPortletStateChange().equals( PortletStateChange.readOnly ) )
         {
            throw new PortletStateChangeRequiredException( formatter.portletStateChangeRequired( incomingPortletHandle ) );
         }

         if ( interactionParams.getPortletStateChange().equals( PortletStateChange.readWrite ) )
         {
            throw new PortletStateChangeRequiredException( formatter.cloneNotExpected( incomingPortletHandle ) );
         }
      }

      // A redirect takes precedence: no update response is added, and the state's URIs are not
      // updated from the Faces request.
      if ( facesResponse.getRedirectURL() != null )
      {
         performBlockingInteractionResponse.setRedirectUrl( facesResponse.getRedirectURL() );
      }
      else
      {
         // For Faces portlets, it keeps track of the contentUri as it's view state
         state.setContentUri( facesRequest.getContentURI() );
         // The Faces request's content URI may have been replaced by the dispatcher with the page
         // flow's in-progress URI. Storing it in both fields makes the next render show the
         // navigated view.
         state.setRootUri( facesRequest.getContentURI() );

         // Only one update response is created, and it collects the session context, any new
         // handle, the navigational state, and any mode or window-state change.
         IUpdateResponse updateResponse = performBlockingInteractionResponse.addUpdateResponse();
         addSessionContext( interactionRequest.getRuntimeContext(), updateResponse, servletRequest );
         // A portlet context is added only when the handle changed, so the consumer learns the new
         // handle.
         if ( ! outgoingPortletHandle.equals( incomingPortletHandle ) )
         {
            IPortletContext updatePortletContext = updateResponse.addPortletContext();
            updatePortletContext.setPortletHandle( outgoingPortletHandle );
         }

         INavigationalContext navigationalContext = updateResponse.addNavigationalContext();
         // The state's opaque value is returned as navigational state, so the consumer can send it
         // back on later requests.
         navigationalContext.setDecodedOpaqueValue( state.getOpaqueState() );

         // The window state and mode are set only when the interaction requested a change; a null
         // value leaves the consumer's current one in place.
         if ( state.getNewWindowState() != null )
         {
            updateResponse.setNewWindowState( state.getNewWindowState() );
         }

         if ( state.getNewPortletMode() != null )
         {
            updateResponse.setNewMode( state.getNewPortletMode() );
         }
      }

      return performBlockingInteractionResponse;
   }

   public ContextAdapter getContextAdapter()
   {
      // The default context adapter is bound to this adapter instance.
      return ContextAdapter.Factory.getDefaultContextAdapter( this );
   }


   /**
    * Order matters: event subscriptions are wired up before the incoming events are populated,
    * then all events are fired together, and postInvokeHandleEvents runs only after firing
    * succeeds.
    */
   public HandleEventsResponse handleEvents( HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                                             ServletContext servletContext, HandleEventsRequest handleEventsRequest,
                                             ContextAdapter ca )
      throws TransportException, IOException
   {
      String incomingPortletHandle = handleEventsRequest.getPortletContext().getPortletHandle();
      FacesPortletState state = ( FacesPortletState ) ca.getPortletState();

      ca.wireupEventSubscriptions( servletRequest, servletResponse, servletContext, ca.getPortletState(), this );

      // Each incoming event is added to the servlet request in list order; an empty list fires
      // nothing but still produces a response.
      for ( int i = 0; i < handleEventsRequest.getEventParams().getEvents().size(); i++ )
      {
         IEvent event = handleEventsRequest.getEventParams().getEvents().get( i );
         ca.populateIncomingEvent( servletRequest, event );
      }

      try
      {
         ca.fireEvents( servletRequest );
      }
      catch ( Throwable t )
      {
         // Any failure while firing, including runtime exceptions and errors, becomes an
         // OperationFailedException carrying the incoming handle.
         throw new OperationFailedException( formatter.unableToHandleEvents( incomingPortletHandle ), t );
      }

      ca.postInvokeHandleEvents( servletRequest, servletContext );

      HandleEventsResponse handleEventsResponse = new HandleEventsResponse();

      addSessionContext( handleEventsRequest.getRuntimeContext(), handleEventsResponse, servletRequest );

      // The state's handle is compared with the request's handle after the events were handled, so
      // a handle changed by an event listener is reported.
      if ( ! state.getPortletHandle().equals( incomingPortletHandle ) )
      {
         // The update response created here, if any, is reused below, so the response holds at
         // most one.
         IUpdateResponse updateResponse =
            ( handleEventsResponse.getUpdateResponse() == null ) ? handleEventsResponse.addUpdateResponse()
                                                                 : handleEventsResponse.getUpdateResponse();

         IPortletContext portletContext = updateResponse.addPortletContext();
         portletContext.setPortletHandle( state.getPortletHandle() );
      }

      // An update response is always present from here on, because navigational state is returned
      // even when nothing else changed.
      IUpdateResponse updateResponse =
         ( handleEventsResponse.getUpdateResponse() == null ) ? handleEventsResponse.addUpdateResponse()
                                                              : handleEventsResponse.getUpdateResponse();
      INavigationalContext navigationalContext = updateResponse.addNavigationalContext();
      navigationalContext.setDecodedOpaqueValue( state.getOpaqueState() );

      // Unlike performInteraction, this reports the state's current mode and window state whenever
      // they are set, converted to WSRP namespaced names.
      if ( state.getPortletMode() != null )
      {
         //the portlet mode is sent in the WSRP spec namespace
         updateResponse.setNewMode( WsrpConstantUtils.getNamespacedModeName( state.getPortletMode() ) );
      }

      if ( state.getWindowState() != null )
      {
         //the window state is sent in the WSRP spec namespace
         updateResponse.setNewWindowState( WsrpConstantUtils.getNamespacedWindowStateName( state.getWindowState() ) );
      }

      return handleEventsResponse;
   }

   /**
    * Executes the action passed in on the Faces request object in the Faces context.
    *
    */

   public FacesPortletState invokeAction( FacesPortletState state,
                                          HttpServletRequest request, HttpServletResponse response,
                                          ServletContext servletContext, WindowMode windowMode,
                                          String action, IUrlTemplates urlTemplates )
      throws ServletException, OperationFailedException
   {
      // invokeAction builds its own rewriter and stub. The action string is used as the request's
      // content path without stripping the context path.
      FacesUrlRewriter rewriter = new FacesUrlRewriter( state, urlTemplates );
      FacesContentStub stub = FacesAdapterFactory.getFacesContentStub( rewriter );
      Map<String, String> facesEventMappings =
         ( Map<String, String> ) state.getPortletDescriptor().getControlData( "faces_events_control_key" );
      stub.registerFacesEventMappings( facesEventMappings );

      FacesRequest facesRequest = stub.getFacesRequest( request, action, state.getScopeKey() );
      FacesResponse facesResponse = stub.getFacesResponse( servletContext, facesRequest, response );

      try
      {
         stub.processAction( servletContext, facesRequest, facesResponse,
                             new NavigationHandlerRequestDispatcherImpl( state, servletContext, facesRequest, facesResponse,
                                                                         rewriter ) );
      }
      catch ( Throwable t )
      {
         if ( debug.ON )
            debug.out( t );
         // Any throwable from the action, including runtime exceptions, is logged when debugging
         // is on and wrapped in an OperationFailedException.
         throw new OperationFailedException( t.getMessage(), t );
      }

      // Only the content URI is updated, not the root URI, and the same state object is returned.
      state.setContentUri( facesRequest.getContentURI() );

      return state;
   }


   /**
    * Bridges Faces navigation and page flows. The stub calls forward and include, and the
    * PageFlowActionHandler reads and writes the URIs and redirect through the context methods. One
    * instance serves a single processAction call, so its mutable fields hold per-action state.
    */
   private final class NavigationHandlerRequestDispatcherImpl implements FacesContentStub.ExecuteRequestDispatcher,
                                                                         PageFlowActionHandlerContext
   {
      private final ServletContext servletContext;
      private final HttpServletRequest httpRequest;
      private final HttpServletResponse httpResponse;
      private final FacesPortletState portletState;
      /**
       * Replaced on every ".do" forward; the handler is given this object as its context.
       */
      private PageFlowActionHandler pageFlowActionHandler;
      /**
       * Set to the page flow's ".jpf" path at each ".do" forward and read by the handler through
       * getContentUri.
       */
      private String contentUri;
      private String currentContentUri;
      /**
       * Set only by the page flow handler through setInProgressUri; after the action, it becomes
       * the Faces view id and the request's content URI.
       */
      private String inProgressUri;
      private final URLRewriter urlRewriter;
      /**
       * Set by handleRedirect during a page flow action; a non-null value makes forward end
       * without building a new view.
       */
      private String redirectURL;

      private NavigationHandlerRequestDispatcherImpl( FacesPortletState portletState, ServletContext servletContext,
                                                      HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                                                      URLRewriter urlRewriter )
      {
         this.portletState = portletState;
         this.servletContext = servletContext;
         this.httpRequest = httpRequest;
         this.httpResponse = httpResponse;
         this.urlRewriter = urlRewriter;
      }

      public void forward( FacesContext facesContext, RequestDispatcher dispatcher, String uri, ServletRequest httpRequest,
                           ServletResponse httpResponse )
         throws ServletException, IOException
      {
         // Only URIs ending in ".do" are treated as page flow actions; every other URI goes to the
         // servlet dispatcher unchanged.
         if ( uri != null && uri.endsWith( ".do" ) )
         {
            // Only the adapter's own context implementation is asked to reset its
            // response-complete flag; other FacesContext types are left as they are.
            if ( facesContext instanceof FacesContextImpl )
            {
               FacesContextImpl facesContextImpl = ( FacesContextImpl ) facesContext;
               facesContextImpl.setResponseComplete( false );
            }

            debug.out( "URI: ", uri );
            debug.out( "Current content uri: ", portletState.getContentUri() );

            //do not remove this assignment on the class member
            this.redirectURL = null;

            // The stub must pass its Faces request and response objects here, or these casts fail.
            FacesRequest facesRequest = ( FacesRequest ) httpRequest;
            FacesResponse facesResponse = ( FacesResponse ) httpResponse;

            //for PageFlows, all URIs end with .do so the action is the name of the Uri minus the .do
            String portletUri = uri;

            if ( portletUri == null || portletUri.length() == 0 )
            {
               portletUri = "begin.do";
            }

            // Removing the ".do" suffix gives the action name; for example, "submit.do" gives
            // "submit".
            String action = portletUri.substring( 0, portletUri.length() - 3 );

            // A relative URI is resolved against the directory of the state's content URI. For
            // example, content "/flows/order/page.jsp" and uri "next.do" give
            // "/flows/order/next.do"; with no content URI the relative uri is used as it is.
            if ( portletUri.charAt( 0 ) != '/' )
            {
               //if the content is a relative uri, use the portlet
               //state to generate it.
               String contentUri = portletState.getContentUri();
               if ( contentUri == null )
               {
                  contentUri = "";
               }
               else
               {
                  contentUri = contentUri.substring( 0, contentUri.lastIndexOf( '/' ) + 1 );
               }
               portletUri = contentUri + portletUri;
            }

            // The module path comes from the context-stripped URI, and the controller's class name
            // is turned into a path. For example, a class "flows.order.Controller" gives
            // "flows/order/Controller.jpf".
            String modulePath = PageFlowUtils.getModulePathForRelativeURI( stripContextPath( portletUri, ( HttpServletRequest ) httpRequest ) );
            String pageFlowClassName = InternalUtils.getFlowControllerClassName( modulePath, httpRequest, servletContext );
            String pageFlowPath = pageFlowClassName.replace( '.', '/' ) + ".jpf";

            //the uri passed in is relative to the page flow's directory, so the forward
            //uri is assembled from the page flow path.

            String nportletUri = pageFlowPath.substring( 0, pageFlowPath.lastIndexOf( '/' ) + 1 ) + uri;

            // The four Servlet-spec include and forward attributes are saved and removed so the
            // page flow action runs without them; the finally block restores them.
            String include_request_uri = ( String ) facesRequest.getAttribute( "javax.servlet.include.request_uri" );
            String include_servlet_path = ( String ) facesRequest.getAttribute( "javax.servlet.include.servlet_path" );
            String forward_request_uri = ( String ) facesRequest.getAttribute( "javax.servlet.forward.request_uri" );
            String forward_servlet_path = ( String ) facesRequest.getAttribute( "javax.servlet.forward.servlet_path" );

            facesRequest.removeAttribute( "javax.servlet.include.request_uri" );
            facesRequest.removeAttribute( "javax.servlet.include.servlet_path" );
            facesRequest.removeAttribute( "javax.servlet.forward.request_uri" );
            facesRequest.removeAttribute( "javax.servlet.forward.servlet_path" );

            // The Faces request is prepared to act as a forward to the slash-led action URI.
            facesRequest.setUpForForward( '/' + nportletUri );
            // Both URIs are set to the page flow path because the handler reads them through
            // getContentUri and getCurrentContentUri while it runs the action.
            contentUri = '/' + pageFlowPath;
            currentContentUri = '/' + pageFlowPath;

            Throwable exception = null;

            pageFlowActionHandler = new PageFlowActionHandler( this );
            try
            {
               // A failure is caught rather than thrown so that the request attributes are always
               // restored first.
               pageFlowActionHandler.raiseScopedAction( action, null, null, true, true, null, servletContext, false );
            }
            catch ( Throwable e )
            {
               exception = e;
            }
            finally
            {
               // Remove the include/forward attributes set during the action,
               // then restore the original ones.

               facesRequest.removeAttribute( "javax.servlet.include.request_uri" );
               // The action may have set its own include or forward attributes; all four are
               // cleared before the saved values are put back.
               facesRequest.removeAttribute( "javax.servlet.include.servlet_path" );
               facesRequest.removeAttribute( "javax.servlet.forward.request_uri" );
               facesRequest.removeAttribute( "javax.servlet.forward.servlet_path" );

               // Only attributes that existed before the action are restored; ones that were
               // absent stay absent.
               if ( include_request_uri != null )
               {
                  facesRequest.setAttribute( "javax.servlet.include.request_uri", include_request_uri );
               }
               if ( include_servlet_path != null )
               {
                  facesRequest.setAttribute( "javax.servlet.include.servlet_path", include_servlet_path );
               }
               if ( forward_request_uri != null )
               {
                  facesRequest.setAttribute( "javax.servlet.forward.request_uri", forward_request_uri );
               }
               if ( forward_servlet_path != null )
               {
                  facesRequest.setAttribute( "javax.servlet.forward.servlet_path", forward_servlet_path );
               }
            }

            if ( exception != null )
            {
               // The failure is recorded on the Faces response and execution continues;
               // doGetMarkup reads this cause back through getExceptionCause.
               facesResponse.setExceptionCause( exception );
            }

            if ( this.redirectURL != null )
            {
               // On a redirect no new view is created; performInteraction then returns this URL
               // instead of an update response.
               facesResponse.setRedirectURL( this.redirectURL );
               return;
            }

            debug.out( "Content URI: ", contentUri );
            debug.out( "Current Content URI: ", currentContentUri );
            debug.out( "In-progress URI: ", inProgressUri );

            // The in-progress URI becomes the view id used to render the view.
            facesRequest.setContentURI( inProgressUri );

            // Create a new view for the in-progress URI so the target content is rendered.
            Application app = facesContext.getApplication();
            ViewHandler viewHandler = app.getViewHandler();
            // The view root is replaced with a new view whose id is the in-progress URI, so the
            // following render shows the page flow's target content.
            UIViewRoot newRoot = viewHandler.createView( facesContext, inProgressUri );
            facesContext.setViewRoot( newRoot );
         }
         else
         {
            // Non-page-flow navigation is a plain servlet forward.
            dispatcher.forward( httpRequest, httpResponse );
         }
      }

      public void include( FacesContext facesContext, RequestDispatcher dispatcher, String uri,
                           ServletRequest httpRequest, ServletResponse httpResponse )
         throws ServletException, IOException
      {
         // Includes are never intercepted.
         dispatcher.include( httpRequest, httpResponse );
      }

      public ServletContext getServletContext()
      {
         return servletContext;
      }

      public HttpServletRequest getHttpRequest()
      {
         return httpRequest;
      }

      public HttpServletResponse getHttpResponse()
      {
         return httpResponse;
      }

      public String getPortletId()
      {
         // The page flow handler identifies this portlet by its WSRP portlet handle.
         return portletState.getPortletHandle();
      }

      public ArrayList getListenTo()
      {
         // A new empty list on each call, so no listen-to targets are reported.
         return new ArrayList();
      }

      public String getAction()
      {
         return null;
      }

      public String getRefreshAction()
      {
         return null;
      }

      public PersistedRequestAttributes.Strategy getPersistedRequestAttributesStrategy()
      {
         // A new default strategy object is returned on each call.
         return new PersistedRequestAttributes.Strategy();
      }

      public void setPerformedAction( boolean performedAction )
      {
         // no op
      }

      public String getContentUri()
      {
         return contentUri;
      }

      public void setCurrentContentUri( String uri )
      {
         currentContentUri = uri;
      }

      public String getCurrentContentUri()
      {
         // While the handler has set an in-progress URI, it takes precedence over the current
         // content URI set at forward time.
         if ( inProgressUri != null )
         {
            return inProgressUri;
         }
         else
         {
            return currentContentUri;
         }
      }

      public String getInProgressUri()
      {
         return inProgressUri;
      }

      public void setInProgressUri( String uri )
      {
         inProgressUri = uri;
      }

      public void transferHeaders( Map headers )
      {
         // Headers map a name to a list of values. A null map or a null list is skipped, and
         // values of any type not handled below are ignored.
         if ( headers != null )
         {
            for ( Iterator keys = headers.keySet().iterator(); keys.hasNext(); )
            {
               String name = ( String ) keys.next();
               List values = ( List ) headers.get( name );

               if ( values != null )
               {
                  for ( int i = 0; i < values.size(); i ++ )
                  {
                     Object value = values.get( i );

                     if ( value instanceof String )
                     {
                        // Add property header
                        httpResponse.addHeader( name, ( String ) value );
                     }
                     else if ( value instanceof Integer )
                     {
                        // Add int-valued header
                        httpResponse.addIntHeader( name, ( ( Integer ) value ).intValue() );
                     }
                     else if ( value instanceof Date )
                     {
                        // Add date-valued header
                        httpResponse.addDateHeader( name, ( ( Date ) value ).getTime() );
                     }
                     else if ( value instanceof Cookie )
                     {
                        // Add cookie
                        httpResponse.addCookie( ( Cookie ) value );
                     }
                  }
               }
            }
         }
      }

      public void handleRedirect( String uri )
      {
         // Only recorded here; forward checks it after the page flow action returns.
         this.redirectURL = uri;
      }

      public ScopedContentStub getScopedContentStub()
      {
         // The scoped content stub is built around the same rewriter the Faces stub uses, so page
         // flow URLs are rewritten the same way.
         return AdapterFactory.getInstance( urlRewriter );
      }

      public HttpServletRequest getUpdatedRequest( HttpServletRequest realRequest, ScopedRequest scopedRequest,
                                                   ServletContext servletContext )
      {
         /** TODO: should check for scoped request? we could be in a Shared Flow. **/
         return scopedRequest;
      }

      public HttpServletResponse getUpdatedResponse( HttpServletResponse realResponse, ScopedResponse scopedResponse,
                                                     HttpServletRequest httpRequest )
      {
         /** TODO: should check for scoped request? we could be in a Shared Flow. **/
         return scopedResponse;
      }
   }

   /**
    * This method strips the context path from the url passed in. If the url is null, the method returns null.
    * If no context path is set, this method returns the url passed in.
    *
    */

   private static String stripContextPath( String url, HttpServletRequest servletRequest )
   {
      // A null url is returned as null. Only a leading match is removed, and a url without the
      // context path as prefix is returned unchanged.
      if ( url != null )
      {
         String contextPath = servletRequest.getContextPath();
         if ( contextPath != null && url.startsWith( contextPath ) )
         {
            url = url.substring( contextPath.length() );
            // When assertions are enabled, the remainder must be empty or start with "/". For
            // example, "/portal" under context "/portal" gives "", which passes.
            assert ( ( url.equals( "" ) || url.startsWith( "/" ) ) ) : url;
         }
      }
      return url;
   }

   @Override
   public WsrpUrlRewriterAdapter createWsrpUrlRewriter( ServletContext context, HttpServletRequest req,
                                                        HttpServletResponse response, ContextAdapter contextAdapter,
                                                        final IUrlTemplates urlTemplates, BasePortletState state,
                                                        WindowMode windowMode )
   {
      // The state must be a FacesPortletState; the servlet objects, context adapter and window
      // mode are not used.
      return new FacesUrlRewriter( ( FacesPortletState ) state, urlTemplates );
   }

   /**
    * Shared by all adapter instances; forward writes its URI traces through it.
    */
   private final static Debug debug = Debug.getInstance( FacesPortletAdapter.class );

   /**
    * The RenderState is used for saving state until the RenderResponse
    * has been created.
    *
    */

   private class FacesPortletRenderState extends RenderState
   {
      /**
       * Adds nothing to RenderState; it is created only by prepareGetMarkup, around the
       * GetMarkupResponse it builds.
       */
      private FacesPortletRenderState( GetMarkupResponse response )
      {
         super( response );
      }

   }

}
