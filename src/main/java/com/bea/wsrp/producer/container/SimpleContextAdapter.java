/*
 * Moves WSRP request and response state between the WSRP messages and the servlet request that the
 * portlet runs under. Before an interaction or render, any markup or interaction request state
 * found in the params is stored as a request attribute. After the call, a Serializable value the
 * portlet left under the matching response-state key is copied into the GetMarkupResponse or
 * PerformBlockingInteractionResponse. The event, dependency and subscription hooks do nothing, and
 * the handle-events calls reuse the interaction path with no params and no response. Portlet
 * state, URL templates and the portlet adapter are kept in fields and returned by their getters.
 */
package com.bea.wsrp.producer.container;

import com.bea.wsrp.bind.markup.GetMarkupResponse;
import com.bea.wsrp.bind.markup.HandleEventsResponse;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionResponse;
import com.bea.wsrp.ext.holders.InteractionRequestState;
import com.bea.wsrp.ext.holders.InteractionResponseState;
import com.bea.wsrp.ext.holders.MarkupRequestState;
import com.bea.wsrp.ext.holders.MarkupResponseState;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.model.markup.IDependenciesContext;
import com.bea.wsrp.model.markup.IEvent;
import com.bea.wsrp.model.markup.IInteractionParams;
import com.bea.wsrp.model.markup.IMarkupParams;
import com.bea.wsrp.model.markup.IRuntimeContext;
import com.bea.wsrp.model.markup.IUrlTemplates;
import com.bea.wsrp.model.markup.IUserContext;
import com.bea.wsrp.model.markup.PortletStateChange;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.descriptor.WindowMode;

import java.io.Serializable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SimpleContextAdapter implements ContextAdapter
{
   /**
    * Set by setPortletState and returned by getPortletState; protected so subclasses can read it
    * directly.
    */
   protected BasePortletState portletState;

   private IUrlTemplates templates = null;
   private PortletAdapter portletAdapter;

   public void preInvokeHandleEvents(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
      ServletContext servletContext, String portletHandle, String portletInstanceKey, PortletDescriptor portletDescriptor,
                                     WindowMode mode, IRuntimeContext runtimeContext,
                                     IUserContext userCtx)
   {
      // Handle-events passes null interaction and markup params, so preInvokeInteraction stores no
      // request state for this call.
      preInvokeInteraction(httpRequest, httpResponse, servletContext, null, null, portletHandle, portletInstanceKey,
                           portletDescriptor, mode, runtimeContext, userCtx);
   }

   public void postInvokeHandleEvents(HttpServletRequest httpRequest,
      ServletContext servletContext)
   {
      // With a null response, postInvokeInteraction has nothing to copy state into, so this call
      // has no effect.
      postInvokeInteraction(httpRequest, servletContext, null);
   }

   public void preInvokeInteraction(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
      ServletContext servletContext, IInteractionParams interactionParams, IMarkupParams markupParams,
      String portletHandle, String portletInstanceKey, PortletDescriptor portletDescriptor, WindowMode mode,
      IRuntimeContext runtimeContext, IUserContext userCtx)
   {
      // Markup request state is stored before interaction request state; each goes under the KEY
      // of its own holder class.
      if (markupParams != null)
         populateRequestState(httpRequest, markupParams);
      if (interactionParams != null)
         populateRequestState(httpRequest, interactionParams);
   }

   public void postInvokeInteraction(HttpServletRequest httpRequest,
      ServletContext servletContext, PerformBlockingInteractionResponse blockingInteractionResponse)
   {
      if (blockingInteractionResponse != null)
         populateResponseState(httpRequest, blockingInteractionResponse);
   }

   /**
    * No-op: no events are added to the blocking interaction response.
    */
   public void addEvents(PerformBlockingInteractionResponse blockingInteractionResponse,
      HttpServletRequest httpRequest)
   {
   }

   /**
    * No-op: no dependency tags are added.
    */
   public void addDependencyTags(IRuntimeContext runtimeContext, IDependenciesContext renderDependenciesContext,
      HttpServletRequest httpRequest, HttpServletResponse httpResponse)
   {
   }

   public void addEvents(HttpServletRequest httpRequest,
      HandleEventsResponse handleEventsResponse)
   {
   }

   /**
    * Neither render-dependencies hook does any work, so no request or response state is moved for
    * that operation.
    */
   public void preInvokeRenderDependencies(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
      ServletContext servletContext, IMarkupParams markupParams, String portletHandle,
      String portletInstanceKey, PortletDescriptor portletDescriptor, WindowMode mode,
      IRuntimeContext runtimeContext, IUserContext userCtx) throws OperationFailedException
   {
   }

   public void postInvokeRenderDependencies(HttpServletRequest httpRequest,
      ServletContext servletContext, GetMarkupResponse markupResponse)
   {
   }

   public void preInvokeRender(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
      ServletContext servletContext, IMarkupParams markupParams, String portletHandle,
      String portletInstanceKey, PortletDescriptor portletDescriptor, WindowMode mode,
      IRuntimeContext runtimeContext, IUserContext userCtx)
   {
      // Render only has markup params, so interaction request state is never stored on this path.
      if (markupParams != null)
         populateRequestState(httpRequest, markupParams);
   }

   public void postInvokeRender(HttpServletRequest httpRequest, ServletContext servletContext,
      GetMarkupResponse getMarkupResponse)
   {
      if (getMarkupResponse != null)
         populateResponseState(httpRequest, getMarkupResponse);
   }

   public void setPortletState(BasePortletState portletState,
      PortletStateChange portletStateChange, String registrationHandle,
      HttpServletRequest httpRequest)
   {
      // Only the state object is kept; the state change, registration handle and request are
      // ignored.
      this.portletState = portletState; // save for later!
   }

   public BasePortletState getPortletState()
   {
      return portletState;
   }

   public void setUrlTemplates(HttpServletRequest httpRequest, IUrlTemplates templates)
   {
      this.templates = templates;
   }

   public IUrlTemplates getUrlTemplates()
   {
      return templates;
   }

   /**
    * This and the two methods after it are no-ops, so no event subscriptions are wired and no
    * events are fired.
    */
   public void wireupEventSubscriptions(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
      ServletContext servletContext, BasePortletState portletState, PortletAdapter portletAdapter)
   {
   }

   public void populateIncomingEvent(HttpServletRequest httpRequest, IEvent event)
   {

   }

   public void fireEvents(HttpServletRequest httpRequest) throws Throwable
   {
   }

   //------------------------- private methods ----------------------------

      private void populateRequestState(HttpServletRequest httpRequest, IMarkupParams markupParams)
   {
      // A null state leaves the attribute untouched, so any value already set under this key in
      // the same request is kept.
      Serializable obj = markupParams.getMarkupRequestState();
      if (obj != null)
         httpRequest.setAttribute(MarkupRequestState.KEY, obj);
   }

   private void populateRequestState(HttpServletRequest httpRequest, IInteractionParams interactionParams)
   {
      Serializable obj = interactionParams.getInteractionRequestState();
      if (obj != null)
         httpRequest.setAttribute(InteractionRequestState.KEY, obj);
   }

   private void populateResponseState(HttpServletRequest httpRequest, PerformBlockingInteractionResponse blockingInteractionResponse)
   {
      // Reads what the portlet left in the request; a value that is not Serializable is skipped
      // silently because the response setter takes a Serializable.
      Object obj = httpRequest.getAttribute(InteractionResponseState.KEY);
      if (obj != null)
      {
         if (obj instanceof Serializable)
         {
            blockingInteractionResponse.setInteractionResponseState((Serializable) obj);
         }
      }
   }

  private void populateResponseState(HttpServletRequest httpRequest, GetMarkupResponse getMarkupResponse)
   {
      // Same rule as the interaction case: only a non-null Serializable value is copied into the
      // markup response.
      Object obj = httpRequest.getAttribute(MarkupResponseState.KEY);
      if (obj != null)
      {
         if (obj instanceof Serializable)
         {
            getMarkupResponse.setMarkupResponseState((Serializable) obj);
         }
      }
   }

   public String resolveL10nPath(ServletContext servletContext, HttpServletRequest httpRequest, String uri) throws OperationFailedException
   {
      // Returns the URI unchanged; no locale-specific path is looked up.
      return uri;
   }

   public void setPortletAdapter(PortletAdapter portletAdapter)
   {
      this.portletAdapter = portletAdapter;
   }

   protected PortletAdapter getPortletAdapter()
   {
      return portletAdapter;
   }

   /**
    * @see ProducerConfig#getRewriteUrls()
    */
   protected boolean getProducerRewritesUrls(ServletContext servletContext)
   {
      // A missing config becomes a NullPointerException whose message is the ProducerConfig class
      // name, rather than a default value.
      ProducerConfig producerConfig = ProducerConfig.getInstance(servletContext);
      if (producerConfig == null)
         throw new NullPointerException(ProducerConfig.class.getName());

      return producerConfig.getRewriteUrls();
   }

}
