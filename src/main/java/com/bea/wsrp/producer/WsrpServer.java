package com.bea.wsrp.producer;

import com.bea.netuix.util.ServletLifecycleListener;
import com.bea.netuix.util.ServletLifecycleService;
import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.logging.DefaultMessageLogger;
import com.bea.wsrp.logging.LoggableHttpResponse;
import com.bea.wsrp.logging.MessageLogger;
import com.bea.wsrp.logging.MessageMonitor;
import com.bea.wsrp.producer.compat.PeekingServletRequest;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.container.ProducerEndPoint;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.producer.local.LocalProducerEndPoint;
import com.bea.wsrp.producer.wsdl.WsdlGenerator;
import com.bea.wsrp.producer.wsdl.WsdlPortConfig;
import com.bea.wsrp.proxy.LocalProxyPayload;
import com.bea.wsrp.transport.soap.Message;
import com.bea.wsrp.transport.soap.MessageException;
import com.bea.wsrp.transport.soap.MessageFactory;
import com.bea.wsrp.util.ProxyUtils;
import com.bea.wsrp.wsdl.ContainerAwareWsdlPool;
import com.bea.wsrp.wsdl.WsdlInfo;
import com.bea.wsrp.wsdl.WsdlPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

/**
 * WSRP Producer server implementation; entry point for SOAP messages, which are either processed
 * locally or forwarded to the WSEE port matching their SOAP action.
 *
 */
public class WsrpServer extends HttpServlet
{

    /**
     * Value of the Server header on written messages. It reads "..., null" when the package
     * manifest gives no implementation version.
     */
    private static final String BEA_WLP_SERVER = "WebLogic Portal, " + WsrpServer.class.getPackage().getImplementationVersion();

    ///////////////////////////////////////////////////////////////////////////
    //
    // constants
    //
    ///////////////////////////////////////////////////////////////////////////

    private static final long serialVersionUID = 1L;

    ///////////////////////////////////////////////////////////////////////////
    //
    // private members
    //
    ///////////////////////////////////////////////////////////////////////////

    // debug print utility
    private static final Debug debug = Debug.getInstance(WsrpServer.class);

    private static final ProducerExceptionTextFormatter formatter = new ProducerExceptionTextFormatter();

    // message logger utility
    MessageLogger logger = new DefaultMessageLogger();

    ///////////////////////////////////////////////////////////////////////////
    //
    // exported services
    //
    ///////////////////////////////////////////////////////////////////////////

    public void init() throws ServletException
    {
        // register with NetUIX to get notified of context initialization
        ServletLifecycleService.addServletLifecycleListener(this, new ServletLifecycleListenerImpl());
    }

    private static void initInternal(ServletContext servletContext) throws ServletException
    {
        // First init and later reinit run the same steps.
        reinitInternal(servletContext);
    }

    private static void reinitInternal(ServletContext servletContext) throws ServletException
    {
        ProducerConfig.getInstance(servletContext);// Create the instance
        if (debug.ON)
            debug.out("ProducerConfig initialized");

        // Initialize immediately locally deployed producers
        try
        {
            // Endpoint init failures are only logged, so context start-up goes on with the config
            // already created.
            ProducerEndPoint.getInstance().init(servletContext);
        }
        catch (Throwable t)
        {
            debug.out(t);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // HTTPServlet methods to override
    //
    ///////////////////////////////////////////////////////////////////////////

    public void service(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        String queryString = request.getQueryString();

        // The query must start with "WSDL" in any case, so "?wsdl" and "?WSDL&x=1" both match. A
        // query such as "wsd" falls through. Only GET qualifies.
        if (queryString != null && queryString.length() >= 4 && ("WSDL".equalsIgnoreCase(queryString.substring(0, 4))) && request.getMethod().equalsIgnoreCase("GET"))
        {
            processWsdlRequest(request, response);
        }
        // POST, or POST that was translated into a LocalProxyPayload
        else if (("POST".equals(request.getMethod()) || request.getAttribute("_PAYLOAD_") != null))
        {
            processServiceRequest(request, response);
        }
        // anything else: request method not supported
        else
        {
            // Any other method gets 406 with a localized message.
            response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE,
                               formatter.requestMethodNotSupported(request.getMethod()));
        }
    }

    private void processWsdlRequest(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        WsdlGenerator wsdlgenerator = WsdlGenerator.getInstance();

        // Return wsdl text
        wsdlgenerator.getProducerWsdl(request, response, getServletContext());
    }

    private void processServiceRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException
    {

        Object localProxyPayload = request.getAttribute("_PAYLOAD_");

        // we're in the "local proxy" case...
        if (localProxyPayload instanceof LocalProxyPayload)
        {
            processLocalProxyRequest(getServletContext(), request, response, (LocalProxyPayload) localProxyPayload, logger);
        }
        // we're in the "remote exposure" case...
        else
        {
            processWseeRequest(request, response);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // WSEE request processing methods
    //
    ///////////////////////////////////////////////////////////////////////////

    // These are our immediate responsibilities:
    // - Extract the SOAPAction and figure out what the target port name is
    // - Extract the body type and figure out if the port name matches
    // - Ensure that the port is offered by the producer
    // - Forward the request inside the bowels of our container
    // - Get back the response and deliver it
    //

    /*
     * @param request Http request
     * @param response Http response
     */
    private static Message getMessage(HttpServletRequest request, HttpServletResponse response)
    {
        // Returns null when no message can be built. For remote requests the status is set first:
        // 406 for a missing or unsupported content type, 400 for a malformed header or an
        // unreadable body.
        Message message = null;

        // check if this is a local request...
        // regular remote access is up next
        if (request.getAttribute("_PAYLOAD_") != null)
        {
            // The local path takes the payload's message as is, with no content-type checks.
            LocalProxyPayload payload = (LocalProxyPayload) request.getAttribute("_PAYLOAD_");
            message = payload.getPayload();

            if (debug.ON)
                debug.out("Received local payload: " + message);
        }
        else
        {
            String contentTypeHeader = request.getContentType();
            if (debug.ON)
            {
                debug.out("Content type header: " + contentTypeHeader);
            }

            if (contentTypeHeader == null)
            {
                if (debug.ON)
                {
                    debug.out("Content-type header is not sent");
                }
                response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
            }
            else
            {
                ContentType contentType = null;
                try
                {
                    contentType = new ContentType(contentTypeHeader);
                }
                catch (ParseException pe)
                {
                    debug.out(pe);
                    // contentTypeHeader is not null, so this is a malformed content-type header
                    // return bad request
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return message;
                }

                // accept multipart/related and text/xml
                if (contentType.match("Multipart/Related") || contentType.match("text/xml"))
                {
                    try
                    {
                        ServletInputStream is = request.getInputStream();
                        try
                        {

                            message = MessageFactory.getInstance().createSoapMessage(getMimeHeaders(request), is);
                        }
                        catch (Throwable t)
                        {
                            debug.out(t);
                            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        }
                        finally
                        {
                            // The stream is closed even when parsing fails. Close errors are only
                            // logged and do not discard a parsed message.
                            if (is != null)
                            {
                                try
                                {
                                    is.close();
                                }
                                catch (IOException ioe)
                                {
                                    debug.out(ioe);
                                }
                            }
                        }
                    }
                    catch (Throwable t)
                    {
                        debug.out(t);
                        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    }
                }
                else
                // unsupported content type
                {
                    if (debug.ON)
                    {
                        debug.out("Unsupported content-type " + contentType.toString());
                    }
                    response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);

                }

            }

        }

        return message;
    }

    private static Map<String, List<String>> getMimeHeaders(HttpServletRequest httpRequest)
    {
        // LinkedHashMap keeps the container's header order. Each name maps to all its values, so
        // repeated headers are not collapsed.
        Map<String, List<String>> mimeHeaders = new LinkedHashMap<String, List<String>>();
        Enumeration<?> headerNames = httpRequest.getHeaderNames();

        while (headerNames.hasMoreElements())
        {
            String name = (String) headerNames.nextElement();

            List<String> list = new ArrayList<String>();
            Enumeration<?> headerValues = httpRequest.getHeaders(name);
            while (headerValues.hasMoreElements())
            {
                list.add((String) headerValues.nextElement());
            }
            mimeHeaders.put(name, list);
        }
        return mimeHeaders;
    }

    private void processWseeRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException
    {

        // Assign a new ServletRequest wrapper so that we can peek into the body of
        // the request while we process the instantiated service.
        PeekingServletRequest peekingServletRequest = new PeekingServletRequest(request);

        // Extract the soap action and body type, and figure out where to forward
        // the servlet request
        Message requestMessage = getMessage(peekingServletRequest, response);
        String soapAction = null;
        String port = null;

        if (requestMessage != null)
        {
            try
            {

                QName bodyType = requestMessage.getSoapPart().getBodyType();
                ProducerConfig config = ProducerConfig.getInstance();
                WsdlPool wsdlPool = ContainerAwareWsdlPool.Factory.getInstance(getServletContext());
                // The WSDL is looked up under the same URL clients use: this endpoint's URL plus
                // "?WSDL".
                String wsdlUrl = peekingServletRequest.getRequestURL() + "?WSDL";
                WsdlInfo wsdlInfo = wsdlPool.getWsdlInfo(wsdlUrl, "");

                // The SOAP action is looked up from the body element's type in the producer WSDL,
                // not read from the request's SOAPAction header.
                soapAction = wsdlInfo.getSoapAction(bodyType,
                                                    config.getOfferExtensions(),
                                                    false,
                                                    true,
                                                    false);

                // Stop peeking into the request body before forwarding
                peekingServletRequest.stopPeeking();

                if (soapAction != null)
                {
                    WsdlPortConfig portConfig = WsdlPortConfig.getInstance(getServletContext());
                    port = portConfig.getWsdlPortForSoapAction(soapAction);
                    if (debug.ON)
                    {
                        debug.out("SOAPAction: " + soapAction);
                        debug.out("Port: " + port);
                    }
                    if (port != null)
                    {
                        // The configured port is used as a context-relative dispatch path.
                        RequestDispatcher rd = getServletContext().getRequestDispatcher(port);
                        if (rd != null)
                        {
                            try
                            {
                                rd.forward(peekingServletRequest, response);
                            }
                            catch (IOException ioe)
                            {
                                debug.out(ioe);
                                // An I/O failure while forwarding is returned as a SOAP fault in
                                // the body type's namespace.
                                sendFault(ioe.getLocalizedMessage(),
                                          bodyType.getNamespaceURI(),
                                          ioe,
                                          response);
                            }
                        }
                        else
                        {
                            sendFault(formatter.dispatcherNotFound(port),
                                      bodyType.getNamespaceURI(),
                                      null,
                                      response);
                        }
                    }
                    else
                    {
                        sendFault(formatter.portNotFound(soapAction),
                                  bodyType.getNamespaceURI(),
                                  null,
                                  response);
                    }
                }
                else
                {
                    // With no action found, the reply tells apart body types the WSDL doesn't know
                    // from types whose port isn't offered.
                    QName portName = wsdlInfo.getPortName(bodyType);
                    if (portName == null)
                    {
                        sendFault(formatter.unknownBodyType(bodyType.toString()),
                                  bodyType.getNamespaceURI(),
                                  null,
                                  response);
                    }
                    else
                    {
                        sendFault(formatter.unsupportedPort(portName),
                                  bodyType.getNamespaceURI(),
                                  null,
                                  response);
                    }
                }
            } // end try
            catch (Throwable t)
            {
                debug.out(t);
                throw new ServletException(t.getMessage(), t);
            }
        }
        else
        {
            try
            {
                // With no parsable message, the client gets 406 with a localized reason.
                response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE,
                                   formatter.requestNotUnderstood());
            }
            catch (IOException ioe)
            {
                throw new ServletException(ioe.getMessage(), ioe);
            }
        }
    }

    /**
     * Builds a new SOAP message holding only the fault. A failure to create it is thrown as
     * ServletException. Write failures are only logged, by writeMessage.
     */
    private void sendFault(String message, String namespace, Throwable cause, HttpServletResponse response)
            throws ServletException
    {
        try
        {
            Message m = MessageFactory.getInstance().createSoapMessage();
            m.getSoapPart().setFault(message, namespace, cause);
            writeMessage(m, response);

        }
        catch (MessageException me)
        {
            debug.out(me);
            throw new ServletException(me.getMessage(), me);
        }
    }


    private void writeMessage(Message responseMessage, HttpServletResponse response)
    {
        // The header goes on before the body is written, since a committed response takes no more
        // headers.
        response.addHeader("Server", BEA_WLP_SERVER);
        try
        {
            responseMessage.writeTo(response);
        }
        catch (IOException ioe)
        {
            // Write failures are not reported to the caller and are logged only when debug is on.
            if (debug.ON)
            {
                debug.out("Unable to write the response message");
                debug.out(ioe);
            }
        }
        catch (MessageException me)
        {
            if (debug.ON)
            {
                debug.out("Unable to write the response message");
                debug.out(me);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // "LOCAL PROXY" (LocalProxyPayload) CASE METHOD
    //
    ///////////////////////////////////////////////////////////////////////////

    static void processLocalProxyRequest(ServletContext servletContext, HttpServletRequest originalRequest, HttpServletResponse originalResponse, LocalProxyPayload localProxyPayload, MessageLogger logger)
            throws ServletException
    {
        // When monitoring is on, the endpoint writes through a logging wrapper, while the payload
        // attribute is still set on the original request.
        HttpServletRequest request = originalRequest;
        HttpServletResponse response = originalResponse;

        boolean monitorEnabled = MessageMonitor.isMonitorEnabled(servletContext);

        if (monitorEnabled)
        {
            response = new LoggableHttpResponse(originalResponse);
        }

        Message requestMessage = localProxyPayload.getPayload();
        debug.out("Received local payload: ", requestMessage);

        // extract message
        if (requestMessage == null)
        {
            // nothing to process
            return;
        }
        else
        // monitor incoming message
        {
            if (monitorEnabled)
            {
                // Logged as REQUEST for the incoming request; the response is logged below as RESPONSE.
                logger.log(requestMessage,
                           request.getRemoteHost(),
                           servletContext.getContextPath(),
                           MessageLogger.REQUEST);
            }
        }

        Message responseMessage = null;
        try
        {
            responseMessage = MessageFactory.getInstance().createSoapMessage();
        }
        catch (MessageException cause)
        {
            // Without a response message there is nothing to process into, so the request fails
            // before the endpoint is called.
            throw new ServletException(cause.getMessage(), cause);
        }

        // process message by invoking on WSRP endpoint
        LocalProducerEndPoint.getInstance().processNow(ProducerEndPoint.getInstance(),
                                                       requestMessage,
                                                       request,
                                                       response,
                                                       servletContext,
                                                       responseMessage);

        if (responseMessage != null)
        {
            // clean up input attributes
            ProxyUtils.cleanupRequestAttributes(request);

            // send response payload
            LocalProxyPayload payload = new LocalProxyPayload(responseMessage);
            request.setAttribute("_PAYLOAD_", payload);
            debug.out("Sending local payload: " + responseMessage);

            if (monitorEnabled)
            {
                logger.log(responseMessage,
                           request.getRemoteHost(),
                           servletContext.getContextPath(),
                           MessageLogger.RESPONSE);
            }

        }
    }

    /**
     * Called by the servlet container to indicate to a servlet that the servlet is being taken out
     * of service.
     */
    public void destroy()
    {
        // Only the servlet is released here. Endpoint shutdown follows the context lifecycle
        // through destroyInternal.
        super.destroy();
    }

    private static void destroyInternal()
    {
        ProducerEndPoint.destroy();

    }

    /**
     * Registered in init, so producer setup and teardown follow the servlet context's lifecycle
     * through the static methods rather than this servlet instance.
     */
    private final static class ServletLifecycleListenerImpl extends ServletLifecycleListener
    {
        private static final long serialVersionUID = 1L;

        public void init(ServletContext servletContext) throws ServletException
        {
            WsrpServer.initInternal(servletContext);
        }

        public void reinit(ServletContext servletContext) throws ServletException
        {
            WsrpServer.reinitInternal(servletContext);
        }

        public void destroy(ServletContext servletContext)
        {
            WsrpServer.destroyInternal();
        }
    }

}
