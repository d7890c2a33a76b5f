// Stand-in for the application server's web-services runtime (host code, not part of this project).
package weblogic.wsee.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.Detail;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Node;

import weblogic.wsee.connection.Connection;
import weblogic.wsee.connection.transport.servlet.HttpServerTransport;
import weblogic.wsee.handler.HandlerList;
import weblogic.wsee.handler.WLHandler;
import weblogic.wsee.message.soap.SoapMessageContext;
import weblogic.wsee.security.PolicyServerHandler;
import weblogic.wsee.security.WssServerHandler;
import weblogic.wsee.ws.WsPort;
import weblogic.wsee.ws.WsService;
import weblogic.wsee.ws.dispatch.Dispatcher;
import weblogic.wsee.ws.init.WsDeploymentContext;
import weblogic.wsee.ws.init.WsDeploymentListener;

/**
 * The web-services runtime of the web app. At init it deploys two services, the WSRP v1 one
 * (WSDL init-param wsdl-v1) and the v2 one (wsdl-v2), each with the ports and paths of V1 and V2
 * below, taken from the first commit's WsdlPortConfig and port names. Each port's handler list
 * starts with SECURITY_HANDLER (WssServerHandler) and SECURITY_SERVER_POLICY_HANDLER
 * (PolicyServerHandler); the deployment listener (init-param deployment-listener) then edits it. A POST at a port path runs the port's chain on the SOAP message (handleRequest in
 * order, handleResponse in reverse, handleFault in reverse on a SOAPFaultException or other
 * runtime error) and writes the message the chain leaves; GET ?WSDL publishes the service WSDL.
 * A handler that switches the dispatcher's port does not change the chain already running.
 */
public class WsRuntimeServlet extends HttpServlet
{
    private static final String[][] V1 = {
        {"WSRPBaseService", "/producer/wsrp-1.0/markup"},
        {"WSRPServiceDescriptionService", "/producer/wsrp-1.0/serviceDescription"},
        {"WSRPRegistrationService", "/producer/wsrp-1.0/registration"},
        {"WSRPPortletManagementService", "/producer/wsrp-1.0/portletManagement"},
        {"WLP_WSRP_Ext_Service", "/producer/wsrp-wlp-ext-1.0/markup"}};

    private static final String[][] V2 = {
        {"WSRP_v2_Markup_Service", "/producer/wsrp-2.0/markup"},
        {"WSRP_v2_ServiceDescription_Service", "/producer/wsrp-2.0/serviceDescription"},
        {"WSRP_v2_Registration_Service", "/producer/wsrp-2.0/registration"},
        {"WSRP_v2_PortletManagement_Service", "/producer/wsrp-2.0/portletManagement"},
        {"WLP_WSRP_v2_Ext_Service", "/producer/wsrp-wlp-ext-2.0/markup"}};

    private final Map<String, WsPort> ports = new HashMap<String, WsPort>();

    public void init() throws ServletException
    {
        deploy(param("wsdl-v1", "/wsrp-wsdl-template.wsdl"), "urn:oasis:names:tc:wsrp:v1:wsdl", V1);
        deploy(param("wsdl-v2", "/wsrp-wsdl-template-v2.wsdl"), "urn:oasis:names:tc:wsrp:v2:wsdl", V2);
    }

    private String param(String name, String dflt)
    {
        String value = getInitParameter(name);
        return value == null ? dflt : value;
    }

    private void deploy(String wsdl, String namespace, String[][] table) throws ServletException
    {
        WsService service = new WsService(wsdl);
        try
        {
            for (String[] entry : table)
            {
                WsPort port = service.addPort(new QName(namespace, entry[0]), entry[1]);
                HandlerList handlers = port.getInternalHandlerList();
                handlers.add("SECURITY_HANDLER", new HandlerInfo(WssServerHandler.class, new HashMap(), null));
                handlers.add("SECURITY_SERVER_POLICY_HANDLER", new HandlerInfo(PolicyServerHandler.class, new HashMap(), null));
                ports.put(entry[1], port);
            }
            String listener = param("deployment-listener", "com.bea.wsrp.producer.wsee.ProducerDeploymentListener");
            Class<?> type = Class.forName(listener, true, Thread.currentThread().getContextClassLoader());
            ((WsDeploymentListener) type.getDeclaredConstructor().newInstance())
                    .process(new WsDeploymentContext(service, getServletContext().getContextPath()));
        }
        catch (Exception e)
        {
            throw new ServletException("Cannot deploy the web service of " + wsdl + ": " + e, e);
        }
    }

    private WsPort port(HttpServletRequest request)
    {
        String info = request.getPathInfo();
        return ports.get(request.getServletPath() + (info == null ? "" : info));
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String query = request.getQueryString();
        WsPort port = port(request);
        if (port != null && query != null && query.toUpperCase().startsWith("WSDL"))
        {
            port.getService().getWsdlService().writeWsdl(request, response, getServletContext());
        }
        else
        {
            super.doGet(request, response);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        WsPort port = port(request);
        if (port == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        SOAPMessage message;
        try
        {
            MimeHeaders headers = new MimeHeaders();
            for (Enumeration names = request.getHeaderNames(); names.hasMoreElements();)
            {
                String name = (String) names.nextElement();
                for (Enumeration values = request.getHeaders(name); values.hasMoreElements();)
                {
                    headers.addHeader(name, (String) values.nextElement());
                }
            }
            message = MessageFactory.newInstance().createMessage(headers, request.getInputStream());
            message.getSOAPBody();
        }
        catch (SOAPException e)
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a SOAP message: " + e.getMessage());
            return;
        }
        SoapMessageContext context = new SoapMessageContext(message,
                new Dispatcher(port, new Connection(new HttpServerTransport(request, response))));
        run(port.getInternalHandlerList(), context);
        try
        {
            SOAPMessage reply = context.getMessage();
            if (reply.saveRequired())
            {
                reply.saveChanges();
            }
            if (reply.getSOAPBody().hasFault())
            {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            String[] type = reply.getMimeHeaders().getHeader("Content-Type");
            response.setContentType(type == null ? "text/xml; charset=utf-8" : type[0]);
            reply.writeTo(response.getOutputStream());
        }
        catch (SOAPException e)
        {
            throw new ServletException("Cannot write the SOAP response: " + e, e);
        }
    }

    /** Runs the handler chain, JAX-RPC style, on fresh handler instances. */
    private void run(HandlerList list, SoapMessageContext context) throws ServletException
    {
        List<Handler> chain = new ArrayList<Handler>();
        int i = 0;
        try
        {
            for (int n = 0; n < list.size(); n++)
            {
                HandlerInfo info = list.getInfo(n);
                Handler handler = (Handler) info.getHandlerClass().getDeclaredConstructor().newInstance();
                handler.init(info);
                chain.add(handler);
            }
            while (i < chain.size() && chain.get(i).handleRequest(context))
            {
                i++;
            }
            for (i = Math.min(i, chain.size() - 1); i >= 0 && chain.get(i).handleResponse(context); i--)
            {
                // each handler sees the response in turn
            }
        }
        catch (RuntimeException | ReflectiveOperationException e)
        {
            log("Web-service handler failed", e);
            context.setMessage(fault(e));
            try
            {
                for (i = Math.min(i, chain.size() - 1); i >= 0 && chain.get(i).handleFault(context); i--)
                {
                    // each handler sees the fault in turn
                }
            }
            catch (RuntimeException e2)
            {
                log("Web-service fault handler failed", e2);
            }
        }
        finally
        {
            for (Handler handler : chain)
            {
                if (handler instanceof WLHandler)
                {
                    ((WLHandler) handler).handleClosure(context);
                }
                handler.destroy();
            }
        }
    }

    /** A SOAP 1.1 fault message for the exception: its own code, string, actor and detail if a SOAPFaultException, else a Server fault. */
    private static SOAPMessage fault(Exception e) throws ServletException
    {
        try
        {
            SOAPMessage message = MessageFactory.newInstance().createMessage();
            QName code = new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Server");
            if (!(e instanceof SOAPFaultException))
            {
                message.getSOAPBody().addFault(code, String.valueOf(e));
                return message;
            }
            SOAPFaultException sfe = (SOAPFaultException) e;
            if (sfe.getFaultCode() != null && sfe.getFaultCode().getNamespaceURI().length() > 0)
            {
                code = sfe.getFaultCode();
            }
            SOAPFault fault = message.getSOAPBody().addFault(code, String.valueOf(sfe.getFaultString()));
            if (sfe.getFaultActor() != null)
            {
                fault.setFaultActor(sfe.getFaultActor());
            }
            if (sfe.getDetail() != null)
            {
                Detail detail = fault.addDetail();
                for (Iterator it = sfe.getDetail().getChildElements(); it.hasNext();)
                {
                    detail.appendChild(detail.getOwnerDocument().importNode((Node) it.next(), true));
                }
            }
            return message;
        }
        catch (SOAPException se)
        {
            throw new ServletException("Cannot build the SOAP fault for " + e, se);
        }
    }
}
