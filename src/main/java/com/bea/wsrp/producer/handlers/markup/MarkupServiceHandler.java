/*
 * Serves the markup operations of the portlet producer. doService reads the SOAP body type, casts
 * the already parsed request and hands it to one do* method per operation. Each of those methods
 * resolves the portlet descriptor and the window mode, picks a PortletAdapter from the map that
 * init built, and wraps the servlet request and response. It then drives the adapter's
 * ContextAdapter through setPortletState, preInvoke, the adapter call and postInvoke, and writes a
 * response element into the SOAP body. init must run before any request, because every lookup
 * reads the adapters map. performBlockingInteraction can fold a getMarkup call into its own
 * response, and getMarkup over MIME defers the rendering to an attachment callback.
 */
package com.bea.wsrp.producer.handlers.markup;

import com.bea.netuix.util.UrlUtilities;
import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.bind.markup.GetMarkupResponse;
import com.bea.wsrp.bind.markup.GetRenderDependenciesRequest;
import com.bea.wsrp.bind.markup.GetRenderDependenciesResponse;
import com.bea.wsrp.bind.markup.HandleEventsRequest;
import com.bea.wsrp.bind.markup.HandleEventsResponse;
import com.bea.wsrp.bind.markup.InitCookieRequest;
import com.bea.wsrp.bind.markup.InitCookieResponse;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionRequest;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionResponse;
import com.bea.wsrp.bind.markup.ReleaseSessionsRequest;
import com.bea.wsrp.bind.markup.ReleaseSessionsResponse;
import com.bea.wsrp.faults.AccessDeniedException;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.faults.TransportException;
import com.bea.wsrp.model.IPortletContext;
import com.bea.wsrp.model.IRegistrationContext;
import com.bea.wsrp.model.markup.IMarkupContext;
import com.bea.wsrp.model.markup.IMarkupParams;
import com.bea.wsrp.model.markup.INavigationalContext;
import com.bea.wsrp.model.markup.IRuntimeContext;
import com.bea.wsrp.model.markup.IUpdateResponse;
import com.bea.wsrp.model.markup.IUrlTemplates;
import com.bea.wsrp.model.markup.IUserContext;
import com.bea.wsrp.model.markup.PortletStateChange;
import com.bea.wsrp.model.markup.UrlTemplates;
import com.bea.wsrp.model.markup.state.IOpaqueState;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterAdapter;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.container.BasePortletState;
import com.bea.wsrp.producer.container.ContextAdapter;
import com.bea.wsrp.producer.container.PortletAdapter;
import com.bea.wsrp.producer.container.RequestFactory;
import com.bea.wsrp.producer.container.ServletRequestImpl;
import com.bea.wsrp.producer.container.ServletResponseImpl;
import com.bea.wsrp.producer.descriptor.DefaultPortletDescriptor;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.descriptor.WindowMode;
import com.bea.wsrp.producer.handlers.AbstractServiceHandler;
import com.bea.wsrp.producer.handlers.Deployable;
import com.bea.wsrp.producer.handlers.HandlerFilter;
import com.bea.wsrp.producer.handlers.PortletHandleFilter;
import com.bea.wsrp.producer.handlers.ProfileFilter;
import com.bea.wsrp.producer.handlers.RegistrationHandleFilter;
import com.bea.wsrp.producer.handlers.RenderState;
import com.bea.wsrp.producer.handlers.ServiceHandler;
import com.bea.wsrp.producer.handlers.SupportedOperationsFilter;
import com.bea.wsrp.producer.handlers.management.CustomizationServiceAdapter;
import com.bea.wsrp.producer.i18n.ProducerLogger;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.producer.loader.PortletRepository;
import com.bea.wsrp.producer.local.LocalProxyRequestWrapper;
import com.bea.wsrp.producer.types.wsrp_producer_config.WsrpProducerConfigDocument;
import com.bea.wsrp.transport.soap.AttachmentWriter;
import com.bea.wsrp.transport.soap.BinaryPart;
import com.bea.wsrp.transport.soap.Message;
import com.bea.wsrp.transport.soap.MessageException;
import com.bea.wsrp.util.Constants;
import com.bea.wsrp.util.ServerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.namespace.QName;

import org.apache.beehive.netui.core.urls.MutableURI;
import org.w3c.dom.Element;

import weblogic.servlet.internal.WebAppServletContext;
import weblogic.servlet.internal.session.SessionContext;

/**
 * Implements Deployable only to forward ensureRedeploy to the loaded adapters that are themselves
 * Deployable. All per-request state is passed through parameters, so one instance can serve
 * concurrent requests once init has filled both maps.
 */
public class MarkupServiceHandler extends AbstractServiceHandler implements Deployable
{
   private static final Debug debug = Debug.getInstance(MarkupServiceHandler.class);
   /**
    * Shared formatter that builds the localized texts for the access-denied and operation-failed
    * faults thrown below.
    */
   private static final ProducerExceptionTextFormatter formatter = ProducerExceptionTextFormatter.getInstance();

   /**
    * Loaded adapters keyed by their fully qualified class name. getPortletAdapter looks them up by
    * a container handle, so a handle matches only if it equals one of the names in adapterClasses.
    */
   private Map<String, PortletAdapter> adapters;

   /**
    * The subset of adapters that also implement Deployable, holding the same instances as
    * adapters.
    */
   private Map<String, PortletAdapter> deployableAdapters;

   /**
    * Adapter classes loaded reflectively in init. A class that is absent or fails to load is
    * logged and skipped, so the handler runs with whatever subset can be loaded.
    */
   private String[] adapterClasses = {
     "com.bea.wsrp.producer.adapter.pageflow.PageflowPortletAdapter",
     "com.bea.wsrp.producer.adapter.javaportlet.JavaPortletAdapter",
     "com.bea.wsrp.producer.adapter.struts.StrutsPortletAdapter",
     "com.bea.wsrp.producer.adapter.jsp.JspPortletAdapter",
     "com.bea.wsrp.producer.adapter.faces.FacesPortletAdapter"
   };

   /**
    * Operations supported on the portlet
    */
   public static final QName[] supportedOperations = {
     Constants.Operations.getMarkup,
     Constants.Operations.handleEvents,
     Constants.Operations.getRenderDependencies,
     Constants.Operations.performBlockingInteraction,
     Constants.Operations.initCookie,
     Constants.Operations.releaseSessions,
     Constants.V2.Operations.getMarkup,
     Constants.V2.Operations.performBlockingInteraction,
     Constants.V2.Operations.initCookie,
     Constants.V2.Operations.releaseSessions
   };

   /**
    * One static array shared by every instance and returned as is for every servlet context.
    * SupportedOperationsFilter gets the same supportedOperations array that getSupportedOperations
    * returns.
    */
   private static HandlerFilter[] preInvokeFilters = {
     new SupportedOperationsFilter(supportedOperations),
     new RegistrationHandleFilter(),
     new ProfileFilter(),
     new PortletHandleFilter(),
     new UserAuthFilter(),
     new SessionIdFilter(),
     new TemplateCheckFilter(),
     new SupportedLocaleFilter(),
     new SupportedModeFilter(),
     new SupportedWindowStateFilter()
   };

   /**
    * Leaves both maps null; init must be called before doService, ensureRedeploy or any of the
    * operation methods.
    */
   public MarkupServiceHandler()
   {
   }

   /**
    * Builds the adapter maps from adapterClasses. A failure for one class is logged and does not
    * stop the others from loading.
    */
   public void init(ServletContext context)
   {
      // Sized to the number of listed classes, since at most that many adapters can be stored.
      adapters = new HashMap<String, PortletAdapter>(adapterClasses.length);
      // Small initial capacity; the map grows if more than one adapter is Deployable.
      deployableAdapters = new HashMap<String, PortletAdapter>(1);
      for (String adapterClass : adapterClasses)
      {
         try
         {
            // Class.forName(String) resolves with the class loader that defined this handler.
            Class<?> clazz = Class.forName(adapterClass);
            // Requires a public no-argument constructor; otherwise InstantiationException or
            // IllegalAccessException is caught below.
            PortletAdapter adapter = (PortletAdapter) clazz.newInstance();
            // Initialised before registration, so an adapter whose init throws is caught by the
            // Throwable branch and never enters either map.
            adapter.init(context);
            // The runtime class name equals the listed string, so this key is the same value that
            // getContainerHandle and the descriptors use.
            adapters.put(adapter.getClass().getName(), adapter);
            if(adapter instanceof Deployable)
            {
               deployableAdapters.put(adapter.getClass().getName(), adapter);
            }

         }
         catch (ClassNotFoundException cnfe)
         {
            debug.out(cnfe);
            ProducerLogger.logContainerClassNotFountException(ServerAdapter.getWebAppName(context), adapterClass);
            // ignore
         }
         catch (NoClassDefFoundError ncdfe)
         {
            // NoClassDefFoundError means the class was found but a class it depends on is missing,
            // so it is logged the same way as a missing class.
            debug.out(ncdfe);
            ProducerLogger.logContainerClassNotFountException(ServerAdapter.getWebAppName(context), adapterClass);
            // ignore
         }
         catch (InstantiationException ie)
         {
            debug.out(ie);
            ProducerLogger.logContainerInstantiationException(ServerAdapter.getWebAppName(context), adapterClass);
         }
         catch (IllegalAccessException iae)
         {
            debug.out(iae);
            ProducerLogger.logContainerIllegalAccessException(ServerAdapter.getWebAppName(context), adapterClass);
         }
         catch (Throwable t)
         {
            // Catches any other failure, including errors thrown by adapter.init, and logs it as
            // an instantiation failure; the loop continues with the next class.
            debug.out(t);
            ProducerLogger.logContainerInstantiationException(ServerAdapter.getWebAppName(context), adapterClass);
         }
      }
   }

   /**
    * Forwards to each Deployable adapter in map order. The first ServletException stops the loop
    * and reaches the caller, so later adapters are then not redeployed.
    */
   public void ensureRedeploy(ServletContext servletContext) throws ServletException
   {
      for (PortletAdapter portletAdapter : deployableAdapters.values())
      {
         ((Deployable)portletAdapter).ensureRedeploy(servletContext);
      }
   }

   /**
    * Entry point for every markup operation. The result of the operation method is kept only to
    * choose the charset of the SOAP response. Any exception is turned into a SOAP fault on
    * responseMessage instead of propagating.
    */
   public void doService(HttpServletRequest httpRequest, HttpServletResponse httpResponse, ServletContext servletContext, ServiceHandler.InvocationType invocationType, Message message, Object parsedRequest, Message responseMessage) throws MessageException
   {
      // Stays null when the body type matches no branch or the operation throws. The charset
      // lookup then has no mime type and an empty list, and falls back to UTF-8.
      Object responseData = null;

      try
      {
         // Dispatch compares only the local part, so the version 1 and version 2 operation names
         // reach the same methods. The root element's namespace is passed on so each response
         // element is created in the request's namespace.
         javax.xml.namespace.QName serviceName = message.getSoapPart().getBodyType();
         Element root = message.getSoapPart().getBodyContentAsElement();
         if ("getMarkup".equals(serviceName.getLocalPart()))
         {
            GetMarkupRequest getMarkup = (GetMarkupRequest) parsedRequest;
            // The nulls mean there is no interaction state, no enclosing blocking-interaction
            // response and no updated navigational context, so doGetMarkup writes its own
            // getMarkupResponse element.
            responseData = doGetMarkup(httpRequest, httpResponse, servletContext, getMarkup, null, invocationType, responseMessage, null, root.getNamespaceURI(), null);
         }
         else if ("handleEvents".equals(serviceName.getLocalPart()))
         {
            HandleEventsRequest handleEvents = (HandleEventsRequest) parsedRequest;
            responseData = doHandleEvents(httpRequest, httpResponse, servletContext, handleEvents, invocationType, responseMessage, root.getNamespaceURI());
         }
         else if ("performBlockingInteraction".equals(serviceName.getLocalPart()))
         {
            PerformBlockingInteractionRequest performBlockingInteraction = (PerformBlockingInteractionRequest) parsedRequest;
            // This is the only operation that also receives the request Message, because it reads
            // an uploaded attachment from it.
            responseData = doPerformBlockingInteraction(httpRequest, httpResponse, servletContext, performBlockingInteraction, invocationType, message, responseMessage, root.getNamespaceURI());
         }
         else if ("initCookie".equals(serviceName.getLocalPart()))
         {
            InitCookieRequest initCookie = (InitCookieRequest) parsedRequest;
            responseData = doInitCookie(httpRequest, httpResponse, servletContext, initCookie, responseMessage, root.getNamespaceURI());
         }
         else if ("releaseSessions".equals(serviceName.getLocalPart()))
         {
            ReleaseSessionsRequest releaseSessions = (ReleaseSessionsRequest) parsedRequest;
            responseData = doReleaseSessions(httpRequest, httpResponse, servletContext, releaseSessions, responseMessage, root.getNamespaceURI());
         }
         else if ("getRenderDependencies".equals(serviceName.getLocalPart()))
         {
            GetRenderDependenciesRequest getRenderDependencies = (GetRenderDependenciesRequest) parsedRequest;
            responseData = doGetRenderDependencies(httpRequest, httpResponse, servletContext, getRenderDependencies, invocationType, responseMessage, root.getNamespaceURI());
         }
      }
      catch (Throwable t)
      {
         debug.out(t);
         javax.xml.namespace.QName requestType = message.getSoapPart().getBodyType();
         // Catch the exception and write a SOAP fault to the response
         responseMessage.getSoapPart().setFault(t.getMessage(), requestType.getNamespaceURI(), t);
      }

      // get the values from the attributes in the Response
      String encoding = getResponseCharacterEncoding(responseData, parsedRequest);
      if (debug.ON)
         debug.out("Message encoding: " + encoding);

      // Only a non-MIME message gets a Content-Type here. For example, an encoding of ISO-8859-1
      // produces "text/xml; charset=ISO-8859-1".
      if (!responseMessage.isMime())
      {
         String mimeHeader = "text/xml; charset=" + encoding;
         responseMessage.setMimeHeader("Content-Type", mimeHeader);
      }
   }

   /**
    * Renders a portlet. interactionState, blockingInteractionResponse and
    * updatedNavigationalContext are non-null only when doPerformBlockingInteraction calls this to
    * return markup with its response. In that case the markup goes into the interaction's update
    * response instead of a separate body element.
    */
   protected GetMarkupResponse doGetMarkup(HttpServletRequest httpRequest, HttpServletResponse httpResponse, ServletContext servletContext, GetMarkupRequest getMarkup, IOpaqueState interactionState, final ServiceHandler.InvocationType invocationType, Message responseMessage, PerformBlockingInteractionResponse blockingInteractionResponse, String namespaceUri, INavigationalContext updatedNavigationalContext) throws IOException, MessageException
   {
      IPortletContext portletContext = getMarkup.getPortletContext();
      IRegistrationContext registrationContext = getMarkup.getRegistrationContext();
      IMarkupParams markupParams = getMarkup.getMarkupParams();
      IRuntimeContext runtimeContext = getMarkup.getRuntimeContext();
      IUserContext userContext = getMarkup.getUserContext();

      // The lookup maps the handle to its primordial handle first, so a customized handle resolves
      // to the descriptor of the portlet it derives from.
      PortletDescriptor portletDescriptor = getPortletDescriptor(registrationContext, portletContext);
      String portletHandle = portletContext.getPortletHandle();
      // An unknown portlet is reported as access denied, which doService turns into a SOAP fault.
      if (portletDescriptor == null)
      {
         throw new AccessDeniedException(formatter.accessDenied("portlet", portletHandle));
      }

      // mode stays null for descriptors that are not DefaultPortletDescriptor, and
      // getPortletAdapter then uses the descriptor's own container handle.
      WindowMode mode = null;
      if (portletDescriptor instanceof DefaultPortletDescriptor)
      {
         // A requested mode that the descriptor does not declare falls back to its "wsrp:view"
         // mode; if that is also undeclared, mode stays null.
         mode = ((DefaultPortletDescriptor) portletDescriptor).getMode(markupParams.getMode());
         
         if (mode == null)
            mode = ((DefaultPortletDescriptor) portletDescriptor).getMode("wsrp:view");
      }

      // Null when the container handle names no loaded adapter, for example one that failed in
      // init, or a non-view mode whose content URI is neither .jsp nor .jpf.
      PortletAdapter portletAdapter = getPortletAdapter(portletDescriptor, mode);
      if (portletAdapter == null)
      {
         throw new AccessDeniedException(formatter.accessDenied("portlet", portletHandle));
      }
      ContextAdapter contextAdapter = portletAdapter.getContextAdapter();

      // The request wrapper carries the runtime context, markup params and any interaction state
      // and navigational context from a preceding interaction.
      ServletRequestImpl requestWrapper = RequestFactory.createServletRequest(httpRequest, runtimeContext, markupParams, interactionState, updatedNavigationalContext, invocationType);

      // The configured markup transport (string, binary or attachment) decides below how captured
      // markup is put into the markup context.
      WsrpProducerConfigDocument.WsrpProducerConfig.ServiceConfig.Markup.Transport.Enum transport = ProducerConfig.getInstance(servletContext).getMarkupTransport();
      final boolean isMime = invocationType.equals(ServiceHandler.InvocationType.MIME);
      final boolean isBinary = WsrpProducerConfigDocument.WsrpProducerConfig.ServiceConfig.Markup.Transport.BINARY.equals(transport);
      final boolean isString = WsrpProducerConfigDocument.WsrpProducerConfig.ServiceConfig.Markup.Transport.STRING.equals(transport);
      final boolean isMimeTransport = WsrpProducerConfigDocument.WsrpProducerConfig.ServiceConfig.Markup.Transport.ATTACHMENT.equals(transport);
      // PASS for MIME calls and for local calls with URL rewriting enabled, otherwise STOP. For
      // example, a DEFAULT invocation gets STOP, and the output is later read back from the
      // wrapper into the markup context.
      ServletResponseImpl.WriteMode writeMode = isMime ||
        (invocationType.equals(ServiceHandler.InvocationType.LOCAL) && ProducerConfig.getInstance(servletContext).getRewriteUrls()) ? ServletResponseImpl.WriteMode.PASS : ServletResponseImpl.WriteMode.STOP;
      final List markupCharacterSets = markupParams.getMarkupCharacterSets();
      final List mimeTypes = markupParams.getMimeTypes();
      // Attachment transport is flagged to the wrapper the same way as a MIME invocation.
      boolean isMimeOrAttachment = isMime || isMimeTransport;
      final ServletResponseImpl responseWrapper = new ServletResponseImpl(httpResponse, writeMode, markupCharacterSets, mimeTypes, isMimeOrAttachment);

      // Templates come from the runtime context or the session copy, and are null when URL
      // rewriting is off. They are set on the context adapter before the portlet state and
      // preInvokeRender use it.
      IUrlTemplates templates = getTemplates(runtimeContext, portletContext, httpRequest, servletContext);
      contextAdapter.setUrlTemplates(httpRequest, templates);

      // Rendering always uses a readOnly state change, so the portlet state is not modified during
      // getMarkup.
      BasePortletState portletState = portletAdapter.getPortletState(getMarkup, updatedNavigationalContext, PortletStateChange.readOnly, requestWrapper, responseWrapper, servletContext);
      contextAdapter.setPortletState(portletState, PortletStateChange.readOnly, registrationContext == null ? null : registrationContext.getRegistrationHandle(), httpRequest);

      // The instance key falls back to the portlet handle, the same choice getTemplateKey makes.
      String instanceKey = runtimeContext.getPortletInstanceKey() != null ? runtimeContext.getPortletInstanceKey() : portletHandle;

      contextAdapter.preInvokeRender(requestWrapper, responseWrapper, servletContext, markupParams, portletHandle, instanceKey, portletDescriptor, mode, runtimeContext, userContext);

      // Stored only after preInvokeRender, so the session that the pre-invoke step may have
      // established can hold the templates.
      storeTemplates(portletDescriptor, httpRequest, runtimeContext, portletContext, templates);

      // prepareGetMarkup builds the RenderState whose markup response is filled in by the
      // rendering below and finally returned.
      RenderState renderState = portletAdapter.prepareGetMarkup(requestWrapper, responseWrapper, servletContext, registrationContext, portletContext, runtimeContext, userContext, markupParams, templates, updatedNavigationalContext, contextAdapter, invocationType);
      // In the MIME case, the response element is written now and the markup is produced later by
      // MarkupAttachmentCallback when the binary part is written. The part's content id is
      // recorded in the markup context so the consumer can find the attachment.
      if (isMime)
      {
         Element element = responseMessage.getSoapPart().createBodyContent("getMarkupResponse", namespaceUri);
         renderState.getMarkupResponse().writeTo(element);
         AttachmentWriter attachmentWriter = new MarkupAttachmentCallback(httpRequest, httpResponse, servletContext, portletAdapter, contextAdapter, renderState, registrationContext, portletContext, runtimeContext, userContext, markupParams, updatedNavigationalContext);
         renderState.getMarkupResponse().getMarkupContext().setAttachmentId(responseMessage.createBinaryPart(attachmentWriter).getContentId());
      }
      else
      {
         // Non-MIME rendering runs synchronously into responseWrapper.
         renderState = portletAdapter.doGetMarkup(requestWrapper, responseWrapper, servletContext, registrationContext, portletContext, runtimeContext, userContext, markupParams, updatedNavigationalContext, contextAdapter, renderState, invocationType);
         IMarkupContext markupContext = renderState.getMarkupResponse().getMarkupContext();
         // Records the content type with its charset, for example "text/html; charset=UTF-8".
         // getResponseCharacterEncoding later parses this value back out.
         markupContext.setMimeType(responseWrapper.getResponseContentType() + "; charset=" + responseWrapper.getCharacterEncoding());
         renderState.setResponseContentType(markupContext.getMimeType());

         // For local calls that do not use attachment transport, the wrapper's write mode is read
         // back after rendering. If it ended as STOP, the markup is marked as carried inline.
         if (invocationType.equals(ServiceHandler.InvocationType.LOCAL) && !isMimeTransport)
         {
            writeMode = responseWrapper.getWriteMode();
            if (writeMode == ServletResponseImpl.WriteMode.STOP)
               markupContext.setMarkupRef(IMarkupContext.MarkupRef.inline);
         }

         // In STOP mode the captured output is copied into the markup context as a string or as
         // bytes, depending on the transport. Attachment transport copies nothing here.
         if (writeMode == ServletResponseImpl.WriteMode.STOP)
         {
            if (isString)
            {
               markupContext.setItemString(responseWrapper.getStringData(responseWrapper.getCharacterEncoding()));
            }
            else if (isBinary)
            {
               // Flushed first so that bytes still buffered in the wrapper are included in
               // getRawData.
               responseWrapper.flushBuffer();
               markupContext.setItemBinary(responseWrapper.getRawData());
            }
         }
         else
            responseWrapper.flushBuffer();

         // Runs before the status check, so postInvokeRender also runs for a render that set an
         // error status.
         contextAdapter.postInvokeRender(httpRequest, servletContext, renderState.getMarkupResponse());

         int errorCode = responseWrapper.getErrorCode();
         // A status of 400 or above set by the portlet fails the operation, and doService reports
         // it as a SOAP fault with the status and message.
         if (errorCode >= 400)
         {
            throw new OperationFailedException(formatter.httpError(responseWrapper.getErrorCode(), responseWrapper.getErrorMessage()));
         }
      }

      // Checked only when assertions are enabled in the JVM.
      assert(renderState.getMarkupResponse() != null);

      // When called from an interaction, the markup and session contexts are attached to its
      // update response, which is created if missing. doPerformBlockingInteraction then writes
      // them as part of its own element.
      if (blockingInteractionResponse != null)
      {
         IUpdateResponse updateResponse = blockingInteractionResponse.getUpdateResponse();
         if (updateResponse == null)
            updateResponse = blockingInteractionResponse.addUpdateResponse();
         updateResponse.setMarkupContext(renderState.getMarkupResponse().getMarkupContext());
         updateResponse.setSessionContext(renderState.getMarkupResponse().getSessionContext());
      }
      else
      {
         Element element = responseMessage.getSoapPart().createBodyContent("getMarkupResponse", namespaceUri);
         renderState.getMarkupResponse().writeTo(element);
      }

      // doService uses the returned response's mime type to choose the SOAP charset.
      return renderState.getMarkupResponse();
   }
   
   

   /**
    * Delivers events to a portlet. It follows the same descriptor, mode and adapter resolution as
    * doGetMarkup, but it returns no markup and honours the state change requested in the event
    * params.
    */
   protected HandleEventsResponse doHandleEvents(HttpServletRequest httpRequest, HttpServletResponse httpResponse, ServletContext servletContext, HandleEventsRequest handleEvents, final ServiceHandler.InvocationType invocationType, Message responseMessage, String namespaceUri) throws IOException, MessageException
   {
      PortletDescriptor portletDescriptor = getPortletDescriptor(handleEvents.getRegistrationContext(), handleEvents.getPortletContext());
      String portletHandle = handleEvents.getPortletContext().getPortletHandle();
      if (portletDescriptor == null)
      {
         throw new AccessDeniedException(formatter.accessDenied("portlet", portletHandle));
      }

      // No interaction state or navigational context applies to event handling.
      ServletRequestImpl requestWrapper = RequestFactory.createServletRequest(httpRequest, handleEvents.getRuntimeContext(), handleEvents.getMarkupParams(), null, null, invocationType);
      // LOCK is the same write mode the interaction path uses; no markup is captured from this
      // call.
      ServletResponseImpl responseWrapper = new ServletResponseImpl(httpResponse, ServletResponseImpl.WriteMode.LOCK);

      WindowMode mode = null;
      if (portletDescriptor instanceof DefaultPortletDescriptor)
      {
         // The mode comes from the event params rather than from markup params.
         mode = ((DefaultPortletDescriptor) portletDescriptor).getMode(handleEvents.getEventParams().getMode());
         
         if (mode == null)
            mode = ((DefaultPortletDescriptor) portletDescriptor).getMode("wsrp:view");
      }

      PortletAdapter portletAdapter = getPortletAdapter(portletDescriptor, mode);
      if (portletAdapter == null)
      {
         throw new AccessDeniedException(formatter.accessDenied("portlet", portletHandle));
      }
      ContextAdapter contextAdapter = portletAdapter.getContextAdapter();
      // Unlike rendering, the portlet state is fetched and set with the portlet state change
      // carried in the event params.
      BasePortletState portletState = portletAdapter.getPortletState(handleEvents, null, handleEvents.getEventParams().getPortletStateChange(), requestWrapper, responseWrapper, servletContext);
      contextAdapter.setPortletState(portletState, handleEvents.getEventParams().getPortletStateChange(), null == handleEvents.getRegistrationContext() ? null : handleEvents.getRegistrationContext().getRegistrationHandle(), httpRequest);

      contextAdapter.preInvokeHandleEvents(requestWrapper, responseWrapper, servletContext, portletHandle, handleEvents.getRuntimeContext().getPortletInstanceKey(), portletDescriptor, mode, handleEvents.getRuntimeContext(), handleEvents.getUserContext());

      // Stores the runtime context's templates as received, without cooking them and without the
      // session fallback that getTemplates applies.
      storeTemplates(portletDescriptor, httpRequest, handleEvents.getRuntimeContext(), handleEvents.getPortletContext(), handleEvents.getRuntimeContext().getTemplates());

      // The adapter returns the response, which is then passed to addEvents before being
      // serialized.
      HandleEventsResponse handleEventsResponse = portletAdapter.handleEvents(requestWrapper, responseWrapper, servletContext, handleEvents, contextAdapter);

      contextAdapter.addEvents(httpRequest, handleEventsResponse);
      // The element is created under the name "HandleEventsResponse", which is cased differently
      // from the other operations' element names.
      Element element = responseMessage.getSoapPart().createBodyContent("HandleEventsResponse", namespaceUri);
      handleEventsResponse.writeTo(element);
      return handleEventsResponse;
   }

   /**
    * Runs a blocking interaction, then may render the portlet in the same round trip. Uploaded
    * content comes from a SOAP attachment or, for local calls, from the raw multipart request. The
    * session id is compared before and after the action to decide whether markup may be returned.
    * A relative redirect URL is made absolute before it is sent back.
    */
   protected PerformBlockingInteractionResponse doPerformBlockingInteraction(HttpServletRequest httpRequest,
                                                                             HttpServletResponse httpResponse,
                                                                             ServletContext servletContext,
                                                                             PerformBlockingInteractionRequest
                                                                               performBlockingInteraction,
                                                                             final ServiceHandler.InvocationType invocationType,
                                                                             Message message, Message responseMessage,
                                                                             String namespaceUri) throws IOException,
     MessageException
   {
      PortletDescriptor portletDescriptor = getPortletDescriptor(performBlockingInteraction.getRegistrationContext(),
                                                                 performBlockingInteraction.getPortletContext());
      String portletHandle = performBlockingInteraction.getPortletContext().getPortletHandle();
      if (portletDescriptor == null)
      {
         throw new AccessDeniedException(formatter.accessDenied("portlet", portletHandle));
      }

      WindowMode mode = null;
      if (portletDescriptor instanceof DefaultPortletDescriptor)
      {
         mode =
           ((DefaultPortletDescriptor) portletDescriptor).getMode(performBlockingInteraction.getMarkupParams().getMode());
         
      // A requested mode that is not declared falls back to "wsrp:view", as in the other
      // operations.
      if (mode == null)
         mode = ((DefaultPortletDescriptor) portletDescriptor).getMode("wsrp:view");
      }

      PortletAdapter portletAdapter = getPortletAdapter(portletDescriptor, mode);
      if (portletAdapter == null)
      {
         throw new AccessDeniedException(formatter.accessDenied("portlet", portletHandle));
      }
      ContextAdapter contextAdapter = portletAdapter.getContextAdapter();

      // headers and source stay null when there is no uploaded content, and the request wrapper
      // then gets no upload stream.
      Map<String, List<String>> headers = null;
      InputStream source = null;
      if (message.hasMoreAttachments())
      {
         // Only the next remaining attachment is consumed, as the upload for this interaction.
         BinaryPart binaryPart = message.getNextPart();
         headers = binaryPart.getHeaders();
         source = binaryPart.getInputStream();
      }
      // we might be doing a local invocation - content is still in the request
      else if (invocationType.equals(ServiceHandler.InvocationType.LOCAL))
      {

         // For local calls the multipart body is still in the HTTP request. The content type is
         // read from the request wrapped by a local proxy, and is "" when absent, so startsWith
         // never sees null.
         if (getWrappedContentType(httpRequest).startsWith("multipart/form-data"))
         {
            headers = new LinkedHashMap<String, List<String>>();
            Enumeration<?> enumeration = httpRequest.getHeaderNames();
            while(enumeration.hasMoreElements())
            {
               String name = (String)enumeration.nextElement();
               List<String> list = new ArrayList<String>();
               Enumeration<?> values = httpRequest.getHeaders(name);
               while(values.hasMoreElements())
               {
                  list.add((String)values.nextElement());
               }
               // Names are lower-cased, so two header names that differ only in case end up in one
               // entry, where the later one replaces the earlier. All values of a repeated header
               // are kept in arrival order.
               headers.put(name.toLowerCase(), list);
            }

            source = httpRequest.getInputStream();
         }
      }

      ServletRequestImpl requestWrapper = RequestFactory.createServletRequest(httpRequest, performBlockingInteraction
           .getRuntimeContext(), performBlockingInteraction.getMarkupParams(), performBlockingInteraction
        .getInteractionParams(), headers, source, invocationType);

      // The last argument is false because interaction output never goes into an attachment.
      ServletResponseImpl responseWrapper = new ServletResponseImpl(httpResponse, ServletResponseImpl.WriteMode.LOCK, performBlockingInteraction.getMarkupParams().getMarkupCharacterSets(), performBlockingInteraction.getMarkupParams().getMimeTypes(), false);

      // Read before the adapter runs, so a session created or replaced by the interaction can be
      // detected afterwards.
      String beginSession = getSessionId(requestWrapper);

      IUrlTemplates templates = getTemplates(performBlockingInteraction.getRuntimeContext(), performBlockingInteraction.getPortletContext(), httpRequest, servletContext);
      // Set before the portlet state and preInvokeInteraction use the context adapter.
      contextAdapter.setUrlTemplates(httpRequest, templates);

      // The adapter's state is fetched with the state change requested in the interaction params.
      BasePortletState portletState = portletAdapter.getPortletState(performBlockingInteraction, null, performBlockingInteraction.getInteractionParams().getPortletStateChange(), requestWrapper, responseWrapper, servletContext);
      contextAdapter.setPortletState(portletState, PortletStateChange.readOnly, performBlockingInteraction.getRegistrationContext() == null ? null : performBlockingInteraction.getRegistrationContext().getRegistrationHandle(), httpRequest);

      contextAdapter.preInvokeInteraction(requestWrapper, responseWrapper, servletContext, performBlockingInteraction
        .getInteractionParams(), performBlockingInteraction.getMarkupParams(), portletHandle, performBlockingInteraction
        .getRuntimeContext().getPortletInstanceKey(), portletDescriptor, mode, performBlockingInteraction
        .getRuntimeContext(), performBlockingInteraction.getUserContext());
      // Reapplied after preInvokeInteraction, so the templates from getTemplates are the ones in
      // place when performInteraction runs.
      contextAdapter.setUrlTemplates(httpRequest, templates);

      storeTemplates(portletDescriptor, httpRequest, performBlockingInteraction.getRuntimeContext(), performBlockingInteraction.getPortletContext(), templates);

      PerformBlockingInteractionResponse interactionResponse = portletAdapter
        .performInteraction(requestWrapper, responseWrapper, servletContext, performBlockingInteraction, templates,
                            contextAdapter);

      String endSession = getSessionId(requestWrapper);
      // When a registered consumer's interaction returns a portlet context, the handle in it is
      // associated with that registration through the customization service.
      if (null != performBlockingInteraction.getRegistrationContext() &&
        null != performBlockingInteraction.getRegistrationContext().getRegistrationHandle() && 
        interactionResponse.getUpdateResponse() != null)
      {
         IPortletContext responsePortletContext =
           interactionResponse.getUpdateResponse().getPortletContext();
         if (responsePortletContext != null)
         {
            CustomizationServiceAdapter customizationServiceAdapter =
              CustomizationServiceAdapter.Factory.getAdapter();
            customizationServiceAdapter
              .associatePortletToConsumer(performBlockingInteraction.getRegistrationContext()
                .getRegistrationHandle(), responsePortletContext.getPortletHandle(), httpRequest);
         }
      }

      contextAdapter.postInvokeInteraction(httpRequest, servletContext, interactionResponse);
      // Events are recorded only when the interaction produced an update response.
      if (interactionResponse.getUpdateResponse() != null)
         contextAdapter.addEvents(interactionResponse, httpRequest);

      // Worked cases: begin null and end "a" gives true; begin "a" and end "a" gives false; begin
      // "a" and end null gives true, because equals(null) is false; both null gives false.
      boolean sessionChange = false;
      if (beginSession != null)
         sessionChange = !beginSession.equals(endSession);
      else if (endSession != null)
         sessionChange = true;
      
      // A redirect URL is passed through the adapter's rewriter so the consumer receives an
      // absolute URL.
      if (interactionResponse.getRedirectUrl() != null)
      {
         String redirectUrl = interactionResponse.getRedirectUrl();
         
         // absolutify the redirect url from the response before sending it to consumer
         WsrpUrlRewriterAdapter rewriter = portletAdapter.createWsrpUrlRewriter(servletContext, 
                                                                                requestWrapper, 
                                                                                responseWrapper, 
                                                                                contextAdapter, 
                                                                                contextAdapter.getUrlTemplates(), 
                                                                                portletState, 
                                                                                mode);
         
         try
         {
            MutableURI url = new MutableURI(redirectUrl, false);
            // Only relative URLs are rewritten; absolute ones keep their text and only go through
            // stripAmpEntity.
            if (!url.isAbsolute())
            {
               redirectUrl = rewriter.getWsrpUrlRewriter().absolutifyURL(servletContext, requestWrapper, responseWrapper, false, url);
            }
            
            String nredirectURL = UrlUtilities.stripAmpEntity(redirectUrl);
            interactionResponse.setRedirectUrl(nredirectURL);
         }
         catch (URISyntaxException use)
         {
            // A redirect URL that cannot be parsed fails the operation, and doService then writes
            // a SOAP fault.
            throw new OperationFailedException(use.getMessage(), use);
         }            
      }
      
      
      // Markup is returned only when configuration and the response both allow it, the call is a
      // DEFAULT invocation and the session did not change. isReturnContentToCaller forces it on
      // regardless; for example, a MIME call still returns markup when the runtime context asks
      // for content.
      boolean canReturnMarkup = ProducerConfig.getInstance(servletContext).getReturnMarkupDuringInteraction()
        && interactionResponse.canReturnMarkup();
      canReturnMarkup = canReturnMarkup && invocationType.equals(ServiceHandler.InvocationType.DEFAULT) && !sessionChange;
      canReturnMarkup = canReturnMarkup || performBlockingInteraction.getRuntimeContext().isReturnContentToCaller();

      if (debug.ON)
      {
        debug.out("As attachment: " + invocationType.equals(ServiceHandler.InvocationType.MIME));
        debug.out("canReturnMarkup: " + canReturnMarkup);
      }
      
      // An update response is required, because the rendered markup is attached to it.
      if (interactionResponse.getUpdateResponse() != null && canReturnMarkup)
      {
          IUpdateResponse updateResponse = interactionResponse.getUpdateResponse();
          // Renders the portlet context returned by the interaction when there is one, else the
          // original one.
          IPortletContext _portletContext = updateResponse.getPortletContext() != null ? updateResponse.getPortletContext() : performBlockingInteraction.getPortletContext();
          
          // The new mode and window state are written into the interaction's own markup params, so
          // the following render uses the state after the interaction.
          if (updateResponse.getNewMode() != null)
          {
             performBlockingInteraction.getMarkupParams().setMode(updateResponse.getNewMode());
          }
          if (updateResponse.getNewWindowState() != null)
          {
             performBlockingInteraction.getMarkupParams().setWindowState(updateResponse.getNewWindowState());
          }

          // Builds a getMarkup request from the interaction's contexts and its updated markup
          // params.
          GetMarkupRequest getMarkup = new GetMarkupRequest(performBlockingInteraction.getRegistrationContext(), _portletContext, performBlockingInteraction.getUserContext(), performBlockingInteraction.getRuntimeContext(), performBlockingInteraction.getMarkupParams());

         // Passing interactionResponse makes doGetMarkup put the markup into the update response
         // instead of writing its own body element. The interaction state is decoded with the HTTP
         // request's character encoding.
         doGetMarkup(httpRequest, httpResponse, servletContext, getMarkup, performBlockingInteraction.getInteractionParams()
           .getDecodedInteractionState(httpRequest.getCharacterEncoding()), invocationType, responseMessage, interactionResponse, namespaceUri, updateResponse.getNavigationalContext());
      }

      // Written last, so the element includes any markup that was just added to the update
      // response.
      Element element = responseMessage.getSoapPart().createBodyContent("performBlockingInteractionResponse", namespaceUri);
      interactionResponse.writeTo(element);

      return interactionResponse;
   }

   /**
    * Lets every loaded adapter set its cookies, then ensures a session exists so the response can
    * carry a session cookie; the response body itself is empty.
    */
   protected InitCookieResponse doInitCookie(HttpServletRequest request, HttpServletResponse response, ServletContext context, InitCookieRequest initCookie, Message responseMessage, String namespaceUri) throws MessageException, IOException
   {
      for (PortletAdapter portletAdapter : adapters.values())
      {
         portletAdapter.initCookie(request, response, context, initCookie);
      }

      // getSession(true) creates a session only when none exists yet.
      request.getSession(true);
      InitCookieResponse initCookieResponse = new InitCookieResponse();
      Element element = responseMessage.getSoapPart().createBodyContent("initCookieResponse", namespaceUri);
      initCookieResponse.writeTo(element);
      return initCookieResponse;
   }

   /**
    * Asks every adapter to release its sessions, then invalidates the consumer sessions with the
    * listed ids directly through the server's session context.
    */
   protected ReleaseSessionsResponse doReleaseSessions(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, ReleaseSessionsRequest releaseSessions, Message responseMessage, String namespaceUri) throws TransportException, MessageException
   {
      for (PortletAdapter portletAdapter : adapters.values())
      {
         portletAdapter.releaseSessions(request, response, servletContext, releaseSessions);
      }

      // also release consumer sessions
      WebAppServletContext wlServletContext = (WebAppServletContext)servletContext;
      SessionContext sessionContext = wlServletContext.getSessionContext();
      HttpSession consumerSession;
      for (String sessionId : releaseSessions.getSessionIDs())
      {
         // Unknown ids return null and are skipped.
         consumerSession = sessionContext.getSessionInternal(sessionId, null, null);
         if (consumerSession != null)
         {
            try
            {
               consumerSession.invalidate();
               if (debug.ON)
                  debug.out("Session invalidated: " + sessionId);
            }
            catch (IllegalStateException ise)
            {
               if (debug.ON)
                  debug.out("Session already invalidated: " + sessionId);
            }

         }
      }

      ReleaseSessionsResponse releaseSessionsResponse = new ReleaseSessionsResponse();
      Element element = responseMessage.getSoapPart().createBodyContent("releaseSessionsResponse", namespaceUri);
      releaseSessionsResponse.writeTo(element);
      return releaseSessionsResponse;
   }

   /**
    * Asks the adapter for the render dependencies of a portlet, using the same descriptor, mode
    * and adapter resolution as doGetMarkup with a readOnly state.
    */
   protected GetRenderDependenciesResponse doGetRenderDependencies(HttpServletRequest httpRequest, HttpServletResponse httpResponse, ServletContext servletContext, GetRenderDependenciesRequest getRenderDependencies, ServiceHandler.InvocationType invocationType, Message responseMessage, String namespaceUri) throws IOException, MessageException
   {
      IPortletContext portletContext = getRenderDependencies.getPortletContext();
      IRegistrationContext registrationContext = getRenderDependencies.getRegistrationContext();

      PortletDescriptor portletDescriptor = getPortletDescriptor(registrationContext, portletContext);
      String portletHandle = portletContext.getPortletHandle();
      if (portletDescriptor == null)
      {
         throw new AccessDeniedException(formatter.accessDenied("portlet", portletHandle));
      }

      ServletRequestImpl requestWrapper = RequestFactory.createServletRequest(httpRequest, getRenderDependencies
        .getRuntimeContext(), getRenderDependencies.getMarkupParams(), null, null, invocationType);
      // STOP mode is used, so any output written here stays in the wrapper instead of reaching the
      // HTTP response.
      ServletResponseImpl responseWrapper = new ServletResponseImpl(httpResponse, ServletResponseImpl.WriteMode.STOP);

      WindowMode mode = null;
      if (portletDescriptor instanceof DefaultPortletDescriptor)
      {
         mode = ((DefaultPortletDescriptor) portletDescriptor).getMode(getRenderDependencies.getMarkupParams().getMode());
         
         if (mode == null)
            mode = ((DefaultPortletDescriptor) portletDescriptor).getMode("wsrp:view");
      }

      PortletAdapter portletAdapter = getPortletAdapter(portletDescriptor, mode);
      if (portletAdapter == null)
      {
         throw new AccessDeniedException(formatter.accessDenied("portlet", portletHandle));
      }

      IRuntimeContext runtimeContext = getRenderDependencies.getRuntimeContext();
      ContextAdapter contextAdapter = portletAdapter.getContextAdapter();
      IUserContext userContext = getRenderDependencies.getUserContext();

      BasePortletState portletState = portletAdapter.getPortletState(getRenderDependencies, null, PortletStateChange.readOnly, requestWrapper, responseWrapper, servletContext);
      contextAdapter.setPortletState(portletState, PortletStateChange.readOnly, null == getRenderDependencies.getRegistrationContext() ? null : getRenderDependencies.getRegistrationContext().getRegistrationHandle(), httpRequest);

      // Resolved after the portlet state is set, unlike in doGetMarkup, where the templates are
      // set first.
      IUrlTemplates templates = getTemplates(runtimeContext, portletContext, httpRequest, servletContext);
      contextAdapter.setUrlTemplates(httpRequest, templates);
     
      storeTemplates(portletDescriptor, httpRequest, getRenderDependencies.getRuntimeContext(), getRenderDependencies.getPortletContext(), templates);

      // The instance key is passed as received, without the fallback to the portlet handle that
      // doGetMarkup applies.
      contextAdapter.preInvokeRenderDependencies(requestWrapper, responseWrapper, servletContext, getRenderDependencies
        .getMarkupParams(), portletHandle, getRenderDependencies
        .getRuntimeContext().getPortletInstanceKey(), portletDescriptor, mode, runtimeContext, userContext);

      GetRenderDependenciesResponse renderDependenciesResponse = portletAdapter
        .getRenderDependencies(requestWrapper, responseWrapper, servletContext, getRenderDependencies, contextAdapter);

      Element element = responseMessage.getSoapPart().createBodyContent("RenderDependenciesResponse", namespaceUri);
      renderDependenciesResponse.writeTo(element);
      return renderDependenciesResponse;
   }

   public QName[] getSupportedOperations()
   {
      // Returns the shared array itself, so changes to its elements would affect every caller and
      // the SupportedOperationsFilter.
      return supportedOperations;
   }

   public HandlerFilter[] getPreInvokeFilters(ServletContext servletContext)
   {
      // The filter instances are shared across all requests and servlet contexts.
      return preInvokeFilters;
   }

   /**
    * Resolves a possibly customized handle to its primordial handle through the customization
    * service, passing the registration handle when there is one. It then finds that handle in the
    * portlet repository and returns null when nothing is registered.
    */
   static PortletDescriptor getPortletDescriptor(IRegistrationContext registrationContext,
                                                 IPortletContext portletContext)
   {
      CustomizationServiceAdapter adapter =
        CustomizationServiceAdapter.Factory.getAdapter();
      String portletHandle = adapter.getPrimordialPortletHandle(portletContext.getPortletHandle(), registrationContext == null ? null : registrationContext.getRegistrationHandle());
      return PortletRepository.getInstance().find(portletHandle);
   }

   /**
    * Chooses an adapter by content URI suffix only: ".jsp" selects the JSP adapter and ".jpf" the
    * page flow adapter. Any other suffix yields null, so no adapter is found.
    */
   private static String getContainerHandle(String contentUri)
   {
      if(contentUri.endsWith(".jsp"))
      {
         return "com.bea.wsrp.producer.adapter.jsp.JspPortletAdapter";
      }
      else if(contentUri.endsWith(".jpf"))
      {
         return "com.bea.wsrp.producer.adapter.pageflow.PageflowPortletAdapter";
      }
      return null;
   }

   /**
    * A named mode other than "wsrp:view" selects the adapter from its content URI. For example, an
    * edit mode with content "edit.jsp" uses the JSP adapter even for a page flow portlet. A null
    * mode, an empty name or the view mode uses the descriptor's container handle.
    */
   private PortletAdapter getPortletAdapter(PortletDescriptor portletDescriptor, WindowMode mode)
   {
      String key = null;
      if(mode != null && !"".equals(mode.getName()) && !"wsrp:view".equals(mode.getName()))
      {
         String contentUri = mode.getContentUri();
         key = getContainerHandle(contentUri);
      }
      else
      {
         key = portletDescriptor.getContainerHandle();
      }
      // No null key is ever stored, so a null key returns null and the caller reports access
      // denied.
      return adapters.get(key);
   }

   /**
    * Picks the mime type and accepted charsets for the two responses that can carry markup. The
    * getMarkup branch assumes the request is a GetMarkupRequest. Every other response type leaves
    * the mime type null with an empty list, which resolves to UTF-8.
    */
   protected static String getResponseCharacterEncoding(Object responseData, Object requestData)
   {
      String mimeType = null;
      List<String> supported = new ArrayList<String>(1);
      if (responseData != null && responseData instanceof GetMarkupResponse)
      {
         mimeType = ((GetMarkupResponse) responseData).getMarkupContext().getMimeType();
         GetMarkupRequest getMarkupRequest = (GetMarkupRequest) requestData;
         supported = getMarkupRequest.getMarkupParams().getMarkupCharacterSets();
         return getResponseCharacterEncoding(mimeType, supported);

      }
      else if (responseData != null && responseData instanceof PerformBlockingInteractionResponse)
      {
         PerformBlockingInteractionResponse response = (PerformBlockingInteractionResponse) responseData;
         // An interaction response counts only when it carries embedded markup with a mime type,
         // which doGetMarkup sets when markup was returned.
         if (response.getUpdateResponse() != null && response.getUpdateResponse().getMarkupContext() != null &&
           response.getUpdateResponse().getMarkupContext().getMimeType() != null)
         {
            mimeType = response.getUpdateResponse().getMarkupContext().getMimeType();
            supported = ((PerformBlockingInteractionRequest) requestData).getMarkupParams().getMarkupCharacterSets();
         }
      }

      return getResponseCharacterEncoding(mimeType, supported);
   }


   /**
    * Takes the text after the first '=' that follows the first ';', for example "text/html;
    * charset=ISO-8859-1" gives "ISO-8859-1". The value is kept only if the accepted list contains
    * it, compared case-insensitively. With no ';', no '=' or no match the result is UTF-8, and an
    * empty list always yields UTF-8.
    */
   protected static String getResponseCharacterEncoding(String mimeType, List<String> supportedCharSets)
   {
      String encoding = "UTF-8";
      if (mimeType != null && mimeType.indexOf(';') != -1)
      {
         // extract the character encoding
         String tmp = mimeType.substring(mimeType.indexOf(';') + 1).trim();
         // test to see if we actually have a value or not

         if (tmp.indexOf('=') != -1)
         {
            encoding = tmp.substring(tmp.indexOf('=') + 1).trim();
         }
      }

      boolean isSupported = false;
      for (String charSet : supportedCharSets)
      {
         if (charSet.equalsIgnoreCase(encoding))
         {
            isSupported = true;
            break;
         }
      }
      if (!isSupported)
         encoding = "UTF-8";

      return encoding;
   }

   /**
    * Puts the templates into an existing session when the descriptor asks for session storage, so
    * later requests without templates can find them through getTemplates; no session is created
    * here.
    */
   private static void storeTemplates(PortletDescriptor portletDescriptor, HttpServletRequest httpRequest, IRuntimeContext runtimeContext, IPortletContext portletContext, IUrlTemplates templates)
   {
      if (templates != null &&
        (portletDescriptor.isTemplatesStoredInSession() &&
        httpRequest.getSession(false) != null))
      {
         HttpSession session = httpRequest.getSession(false);
         if (session != null)
         {
            // The attribute name is the template key followed by "Templates", which is the same
            // name getTemplates reads.
            session.setAttribute(getTemplateKey(runtimeContext, portletContext) + "Templates", templates);
            if (debug.ON)
               debug.out("Templates stored in the session (" + session.getId() + ").");
         }
      }
   }

   /**
    * Uses the portlet instance key when present, otherwise the portlet handle; both the session
    * store and the lookup use this key.
    */
   public static String getTemplateKey(IRuntimeContext runtimeContext, IPortletContext portletContext)
   {
      return null != runtimeContext.getPortletInstanceKey() ? runtimeContext.getPortletInstanceKey() : portletContext.getPortletHandle();
   }

   /**
    * The same key rule, applied to a blocking interaction request.
    */
   public static String getTemplateKey(PerformBlockingInteractionRequest performBlockingInteraction)
   {
      return performBlockingInteraction.getRuntimeContext().getPortletInstanceKey() != null ?
        performBlockingInteraction.getRuntimeContext().getPortletInstanceKey() :
        performBlockingInteraction.getPortletContext().getPortletHandle();
   }

   /**
    * Returns null when URL rewriting is disabled. Otherwise it cooks the templates sent in the
    * runtime context, or falls back to the copy stored in an existing session. It never creates a
    * session, so the result is null when neither source has templates.
    */
   public static IUrlTemplates getTemplates(IRuntimeContext runtimeContext,
                                            IPortletContext portletContext,
                                            HttpServletRequest httpRequest,
                                            ServletContext servletContext)
   {
      IUrlTemplates templates = null;
      // The rewriting flag is read from the producer configuration of the given servlet context.
      if (ProducerConfig.getInstance(servletContext).getRewriteUrls())
      {
         if (null != runtimeContext.getTemplates())
            templates = UrlTemplates.cookTemplates(runtimeContext.getTemplates());
         else
         {
            HttpSession session = httpRequest.getSession(false);
            if (session != null)
            {
               // Reads the attribute that storeTemplates wrote under the same key.
               templates =
                 (IUrlTemplates)session.getAttribute(getTemplateKey(runtimeContext,
                   portletContext) +
                 "Templates");
               if (debug.ON)
               {
                  if (templates != null)
                     debug.out("Templates found in the session (" + session.getId() + ").");
                  else
                     debug.out("Templates not found in the session (" + session.getId() + ").");
               }
            }
         }
      }
   return templates;
   }

   /**
    * Uses getSession(false), so checking the session id never creates a session that would itself
    * count as a session change.
    */
   private String getSessionId(HttpServletRequest request)
   {
      if (request == null)
         return null;

      HttpSession session = request.getSession(false);
      if (session == null)
         return null;

      return session.getId();
   }

   /**
    * For local proxy requests, the content type is taken from the request that the proxy wraps. A
    * missing content type becomes "", so callers can use string methods safely.
    */
   private String getWrappedContentType(HttpServletRequest request)
   {
      String contentType;
      if (request instanceof LocalProxyRequestWrapper)
      {
         HttpServletRequest wrappedHttpServletRequest = (HttpServletRequest)
           ((LocalProxyRequestWrapper)request).getRequest();
         contentType = wrappedHttpServletRequest.getContentType();

      }
      else
      {
         contentType = request.getContentType();
      }
      if (contentType == null)
         contentType = "";
      return contentType;
   }


   /**
    * Holds everything needed to render a getMarkup later, when the MIME message writes this binary
    * part. It is an inner class tied to the handler instance that created it.
    */
   class MarkupAttachmentCallback implements AttachmentWriter
   {
      private HttpServletRequest httpRequest;

      private HttpServletResponse httpResponse;

      private ServletContext servletContext;

      private IPortletContext portletContext;

      private IRuntimeContext runtimeContext;

      private IUserContext userContext;

      private IMarkupParams markupParams;

      private IRegistrationContext registrationContext;

      private PortletAdapter portletAdapter;

      private ContextAdapter contextAdapter;

      private RenderState renderState;

      private INavigationalContext updatedState;

      /**
       * Only stores references; no rendering or request wrapping happens until write is called.
       */
      MarkupAttachmentCallback(HttpServletRequest httpRequest, HttpServletResponse httpResponse, ServletContext servletContext, PortletAdapter portletAdapter, ContextAdapter contextAdapter, RenderState renderState, IRegistrationContext registrationContext, IPortletContext portletContext, IRuntimeContext runtimeContext, IUserContext userContext, IMarkupParams markupParams, INavigationalContext updatedState)
      {
         this.httpRequest = httpRequest;
         this.httpResponse = httpResponse;
         this.portletAdapter = portletAdapter;
         this.contextAdapter = contextAdapter;
         this.registrationContext = registrationContext;
         this.portletContext = portletContext;
         this.runtimeContext = runtimeContext;
         this.userContext = userContext;
         this.markupParams = markupParams;
         this.renderState = renderState;

         this.servletContext = servletContext;

         this.updatedState = updatedState;
      }

      /**
       * Renders the portlet straight into the attachment stream, using a PASS wrapper over os with
       * the stored params. The interaction state is always null on this path.
       */
      public void write(OutputStream os) throws IOException
      {
         try
         {

            ServletRequestImpl requestWrapper = RequestFactory.createServletRequest(httpRequest, runtimeContext, markupParams, null, null, ServiceHandler.InvocationType.MIME);
            ServletResponseImpl responseWrapper = new ServletResponseImpl(httpResponse, ServletResponseImpl.WriteMode.PASS, markupParams.getMarkupCharacterSets(), markupParams.getMimeTypes(), os);

            // Reuses the RenderState from prepareGetMarkup, so the markup context sent in the SOAP
            // body and this rendering share one response object.
            portletAdapter.doGetMarkup(requestWrapper, responseWrapper, servletContext, registrationContext,
              portletContext,
              runtimeContext, userContext, markupParams, updatedState, contextAdapter, renderState, ServiceHandler.InvocationType.MIME);
            // Flushes the wrapper so its buffered bytes reach os before the finally block runs.
            responseWrapper.flushBuffer();
         }
         finally
         {
            // need to do container specific flush
            contextAdapter.postInvokeRender(httpRequest, servletContext, renderState.getMarkupResponse());
            // The finally block runs postInvokeRender and this flush even when rendering throws;
            // the exception still reaches the attachment writer.
            httpResponse.flushBuffer();
         }
      }
   }

}
