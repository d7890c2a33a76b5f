/*
 * Hooks the WSRP producer into a web service deployment. process records the extension port for
 * Producer81ExtMarkupRedirectHandler and installs a ProducerWsdlFilter bound to the web
 * application's servlet context. It then rewires each port's internal handler chain so that
 * ProducerEntryPoint takes the place of the framework's codec and component handlers, and finally
 * registers DynaWsdlSource with WsdlGenerator. The optional handlers are added only when
 * ProducerConfig asks for them, and their insertion order matters because a later constraint names
 * an earlier handler. DynaWsdlSource serves WSDL by forwarding to the v1 markup port and, for
 * requests not aimed at a markup port, adding an import of the v2 WSDL.
 */
package com.bea.wsrp.producer.wsee;

import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.container.ServletResponseImpl;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.producer.wsdl.WsdlGenerator;
import com.bea.wsrp.producer.wsdl.WsdlPortConfig;
import com.bea.wsrp.producer.wsdl.WsdlSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import weblogic.servlet.internal.HttpServer;
import weblogic.servlet.internal.WebService;
import weblogic.wsee.handler.HandlerException;
import weblogic.wsee.handler.HandlerList;
import weblogic.wsee.ws.WsPort;
import weblogic.wsee.ws.WsService;
import weblogic.wsee.ws.init.WsDeploymentContext;
import weblogic.wsee.ws.init.WsDeploymentException;
import weblogic.wsee.ws.init.WsDeploymentListener;

public class ProducerDeploymentListener implements WsDeploymentListener
{
   /**
    * the handler that processes the request through the producer end point
    * and sets the response message
    */
   private static final String WSRP_PRODUCER_OUTBOUND_HANDLER =
           "WSRP_PRODUCER_OUTBOUND_HANDLER";

   /**
    * This handler deals with the incompatibility between 8.1 perimeter auth mechanism
    * and 9.0
    */
   private static final String WSRP_PRODUCER_81_COMPAT_HANDLER =
           "WSRP_PRODUCER_81_COMPAT_HANDLER";

   /**
    * Chain names for the monitoring and policy handlers; these strings are the keys the handler
    * list uses for lookup and ordering constraints.
    */
   private static final String WSRP_MONITOR_RESPONSE_HANDLER =
           "WSRP_MONITOR_RESPONSE_HANDLER";
   private static final String WSRP_MONITOR_REQUEST_HANDLER =
           "WSRP_MONITOR_REQUEST_HANDLER";
   private static final String WSRP_PRODUCER_POLICY_HANDLER =
           "WSRP_PRODUCER_POLICY_HANDLER";
   /**
    * This handler redirects handleEvents calls (ns:urn:bea:wsrp:ext:v1:types)
    * heading to the WSRP Base v1 interface to the extension service port.
    */
   private static final String WSRP_PRODUCER_81_EXT_MARKUP_REDIRECT_HANDLER =
           "WSRP_PRODUCER_81_EXT_MARKUP_REDIRECT_HANDLER";

   /**
    * callback that's invoked by weblogic services after they've done
    * all their initial processing.  this method installs the wsdl filter and
    * wsdl source and inserts our handlers into the handler chain of every port.
    *
    * @param context
    * @throws weblogic.wsee.ws.init.WsDeploymentException
    */
   public void process(WsDeploymentContext context)
           throws WsDeploymentException
   {
      WsService service = context.getWsService();

      // remember the extension service port for the markup redirect handler
      WsPort wlpWsrpExtService = service.getPort("WLP_WSRP_Ext_Service");
      // The static field is only written when the port exists, so a service without it leaves any
      // earlier value in place.
      if (wlpWsrpExtService != null)
      {
         Producer81ExtMarkupRedirectHandler.wlpWsrpExtService =
                 wlpWsrpExtService;
      }

      // add a wsdl filter callback so that we can write out the wsdl
      HttpServer httpServer = WebService.defaultHttpServer();
      // The servlet context is resolved from the deployment's context path and is used both by the
      // WSDL filter and by the ProducerConfig lookup below.
      ServletContext servletCtx =
              httpServer.getServletContextManager().getContextForContextPath(context.getContextPath());
      service.getWsdlService().setWsdlFilter(new ProducerWsdlFilter(servletCtx));

      // add handler to every port of this service
      Iterator iterator = service.getPorts();
      while (iterator.hasNext())
      {
         WsPort port = (WsPort) iterator.next();
         HandlerList handlers = port.getInternalHandlerList();
         try
         {
            // The outbound handler's presence marks a chain that was already set up; this returns
            // from process altogether, so later ports are not visited and the WSDL source at the
            // end is not set on this call.
            if (handlers.contains(WSRP_PRODUCER_OUTBOUND_HANDLER))
            {
               //ignore request for handler insertion, because it's already there
               return;
            }

            // remove the codec and component handlers the wsee framework puts
            // in by default
            handlers.remove("CODEC_HANDLER");
            // With these two removed, ProducerEntryPoint, appended at the end of this block, is
            // the handler that builds the response message in their place.
            handlers.remove("COMPONENT_HANDLER");

            // if the server is configured to include wlp handlers
            // we're adding them
            if (ProducerConfig.getInstance(servletCtx).isDeployWLPHandlers())
            {
               try
               {
                  // add compat handler
                  HandlerInfo handlerInfo =
                          new HandlerInfo(Producer81CompatHandler.class,
                                          new HashMap(), null);
                  // Appended to the chain as it stands; this handler stores the authenticated
                  // subject that ProducerEntryPoint later reads from the message context.
                  handlers.add(WSRP_PRODUCER_81_COMPAT_HANDLER, handlerInfo);
               }
               catch (HandlerException e)
               {
                  // Each optional handler failure becomes a WsDeploymentException naming that
                  // handler, which propagates out of process with the handlers added so far left
                  // in place.
                  throw new WsDeploymentException(ProducerExceptionTextFormatter.getInstance().handlerAddFailed(WSRP_PRODUCER_81_COMPAT_HANDLER,
                                                                                                                e));
               }
               try
               {
                  // add response monitoring handler
                  HandlerInfo handlerInfo =
                          new HandlerInfo(ProducerMonitorResponseHandler.class,
                                          new HashMap(), null);
                  // Index 0 puts the response monitor at the head of the chain.
                  handlers.insert(WSRP_MONITOR_RESPONSE_HANDLER, 0, handlerInfo);
               }
               catch (HandlerException e)
               {
                  throw new WsDeploymentException(ProducerExceptionTextFormatter.getInstance().handlerAddFailed(WSRP_MONITOR_RESPONSE_HANDLER,
                                                                                                                e));
               }
               try
               {
                  // add request monitoring handler
                  HandlerInfo handlerInfo =
                          new HandlerInfo(ProducerMonitorRequestHandler.class,
                                          new HashMap(), null);
                  List<String> after = new ArrayList<String>(1);
                  after.add("CONNECTION_HANDLER");
                  List<String> before = new ArrayList<String>(1);
                  before.add("SECURITY_HANDLER");
                  // Placed after CONNECTION_HANDLER and before SECURITY_HANDLER, so requests are
                  // observed before security processing runs.
                  handlers.lenientInsert(WSRP_MONITOR_REQUEST_HANDLER,
                                         handlerInfo, after, before);
               }
               catch (HandlerException e)
               {
                  throw new WsDeploymentException(ProducerExceptionTextFormatter.getInstance().handlerAddFailed(WSRP_MONITOR_REQUEST_HANDLER,
                                                                                                                e));
               }
               try
               {
                  // add policy selection handler
                  HandlerInfo handlerInfo =
                          new HandlerInfo(ProducerPolicySelectionHandler.class,
                                          new HashMap(), null);
                  List<String> after = new ArrayList<String>(1);
                  after.add("SECURITY_HANDLER");
                  after.add("OPERATION_LOOKUP_HANDLER");
                  List<String> before = new ArrayList<String>(1);
                  before.add("SECURITY_SERVER_POLICY_HANDLER");
                  // The constraint lists keep the policy handler after security and operation
                  // lookup but ahead of SECURITY_SERVER_POLICY_HANDLER.
                  handlers.lenientInsert(WSRP_PRODUCER_POLICY_HANDLER,
                                         handlerInfo, after, before);
               }
               catch (HandlerException e)
               {
                  throw new WsDeploymentException(ProducerExceptionTextFormatter.getInstance().handlerAddFailed(WSRP_PRODUCER_POLICY_HANDLER,
                                                                                                                e));
               }
               try
               {
                  // add extended markup redirect handler
                  // such that handleEvents(ns:urn:bea:wsrp:ext:v1:types) requests
                  // go to the extension service port
                  HandlerInfo handlerInfo =
                          new HandlerInfo(Producer81ExtMarkupRedirectHandler.class,
                                          new HashMap(), null);
                  // The after list names WSRP_MONITOR_REQUEST_HANDLER, which is why the request
                  // monitor is inserted earlier in this block.
                  List<String> after = new ArrayList<String>(2);
                  after.add("CONNECTION_HANDLER");
                  after.add(WSRP_MONITOR_REQUEST_HANDLER);
                  List<String> before = new ArrayList<String>(1);
                  before.add("OPERATION_LOOKUP_HANDLER");
                  // Keeping it ahead of OPERATION_LOOKUP_HANDLER means the dispatcher's port has
                  // already been switched when that handler runs.
                  handlers.lenientInsert(WSRP_PRODUCER_81_EXT_MARKUP_REDIRECT_HANDLER,
                                         handlerInfo, after, before);
               }
               catch (HandlerException e)
               {
                  throw new WsDeploymentException(ProducerExceptionTextFormatter.getInstance().handlerAddFailed(WSRP_PRODUCER_81_EXT_MARKUP_REDIRECT_HANDLER,
                                                                                                                e));
               }
            }
            // add new handler to processor
            HandlerInfo handlerInfo =
                    new HandlerInfo(ProducerEntryPoint.class,
                                    new HashMap(), null);
            // Appended after any optional handlers; its name is the marker tested at the top of
            // the loop.
            handlers.add(WSRP_PRODUCER_OUTBOUND_HANDLER, handlerInfo);
         }
         catch (HandlerException e)
         {
            // Catches failures from the removals and the final add; optional handler failures were
            // already converted above.
            throw new WsDeploymentException(ProducerExceptionTextFormatter.getInstance().handlerAddFailed(WSRP_PRODUCER_OUTBOUND_HANDLER,
                                                                                                          e));
         }
      }
      // Reached only when no visited port already carried the outbound handler.
      WsdlGenerator.getInstance().setWsdlSource(new DynaWsdlSource());
   }

   /**
    * WSDL source registered with WsdlGenerator; each call decides from the request URI whether to
    * forward unchanged or serve the v1 WSDL with a v2 import added.
    */
   class DynaWsdlSource implements WsdlSource
   {
      public void writeWsdl(HttpServletRequest httpRequest,
                            HttpServletResponse httpResponse,
                            ServletContext servletContext)
              throws IOException, ServletException
      {
         WsdlPortConfig wsdlPortCfg = WsdlPortConfig.getInstance(servletContext);
         // Both markup port paths are looked up by their initCookie SOAP actions in the
         // per-context WsdlPortConfig.
         String v1markupPort =
                 wsdlPortCfg.getWsdlPortForSoapAction("urn:oasis:names:tc:wsrp:v1:initCookie");
         String v2markupPort =
                 wsdlPortCfg.getWsdlPortForSoapAction("urn:oasis:names:tc:wsrp:v2:initCookie");
         String requestURI = httpRequest.getRequestURI();
         // A request aimed at neither markup port path gets the combined WSDL; otherwise the else
         // branch forwards it as is.
         if (!requestURI.equals(v2markupPort) && !requestURI.equals(v1markupPort))
         {
            // fetch the v1 wsdl and add an import of the v2 wsdl to it
            List<String> mimeTypes = parseAccept(httpRequest.getHeader("accept"));
            // text/xml and application/xml are appended after the client's own Accept types, and
            // the list is handed with the charsets to the buffering wrapper.
            mimeTypes.add("text/xml");
            mimeTypes.add("application/xml");
            List<String> charSets = parseAccept(httpRequest.getHeader("accept-charset"));
            ServletResponseImpl responseWrapper =
                    new ServletResponseImpl(httpResponse,
                                            ServletResponseImpl.WriteMode.STOP,
                                            charSets, mimeTypes, false);
            RequestDispatcher rd = servletContext.getRequestDispatcher(v1markupPort);
            rd.forward(httpRequest, responseWrapper);
            // The forwarded v1 WSDL is captured in the wrapper and read back from its raw buffer,
            // limited to getCount bytes, for parsing.
            byte[] bits = responseWrapper.getRawData();
            ByteArrayInputStream bis =
                    new ByteArrayInputStream(bits, 0, responseWrapper.getCount());
            try
            {
               Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bis);
               Element defs = doc.getDocumentElement();
               Element importEl =
                       doc.createElementNS("http://schemas.xmlsoap.org/wsdl/", "import");
               importEl.setAttribute("namespace", "urn:oasis:names:tc:wsrp:v2:wsdl");
               URL origUrl = new URL(httpRequest.getRequestURL().toString());
               // The context path plus the v2 port path is resolved against the request URL; for
               // context /ctx and port path /v2 the location is the request's scheme, host and
               // port followed by /ctx/v2?WSDL.
               URL url = new URL(origUrl, httpRequest.getContextPath() + v2markupPort);
               importEl.setAttribute("location", url.toExternalForm() + "?WSDL");
               // Inserted as the first child of the root definitions element.
               defs.insertBefore(importEl, defs.getFirstChild());
               // Content type and encoding are copied from the captured response before the
               // document is serialized.
               httpResponse.setContentType(responseWrapper.getContentType());
               httpResponse.setCharacterEncoding(responseWrapper.getCharacterEncoding());
               // A Transformer with no stylesheet copies the modified document unchanged to the
               // client's output stream.
               Transformer optimusPrime = TransformerFactory.newInstance().newTransformer();
               optimusPrime.transform(new DOMSource(doc),
                                      new StreamResult(httpResponse.getOutputStream()));
               httpResponse.getOutputStream().flush();
            }
            catch (IOException e)
            {
               // I/O errors, including a malformed URL, propagate unchanged; parser and
               // transformer errors are wrapped in ServletException.
               throw e;
            }
            catch (Exception e)
            {
               throw new ServletException(e.getLocalizedMessage(), e);
            }
         }
         else
         {
            // Requests to a markup port path are forwarded to the v1 markup port without
            // modification.
            RequestDispatcher rd = servletContext.getRequestDispatcher(v1markupPort);
            rd.forward(httpRequest, httpResponse);
         }
      }

      /**
       * Splits on commas and drops any ;parameters, without trimming; for example text/xml;q=0.9,
       * application/xml yields text/xml and " application/xml" with its leading space. A null
       * header gives an empty list.
       */
      private List<String> parseAccept(String header)
      {
         List<String> accepts = new ArrayList<String>();
         if (header != null)
         {
            String[] vals = header.split(",");
            for (String str : vals)
            {
               int semi = str.indexOf(';');
               if (semi != -1)
               {
                  str = str.substring(0, semi);
               }
               accepts.add(str);
            }
         }
         return accepts;
      }
   }
}
