package com.bea.wsrp.producer.wsee;

import com.bea.wsrp.common.wsee.handlers.BaseMonitorHandler;
import com.bea.wsrp.logging.HttpLogMessageImpl;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import weblogic.servlet.internal.HttpServer;
import weblogic.servlet.internal.WebService;
import weblogic.wsee.connection.transport.servlet.HttpServerTransport;
import weblogic.wsee.message.WlMessageContext;

/**
 * Moniotoring for handling incoming messages to Producer
 * 
 */
public class ProducerMonitorRequestHandler extends BaseMonitorHandler
{

    @Override
    public boolean handleRequest(MessageContext msgCtx)
    {
        return super.handleRequest(msgCtx);
    }

    /**
     * do nothing for responses as that would have been handled by
     * ProducerMonitorResponseHandler
     */
    @Override
    public boolean handleResponse(MessageContext msgCtx)
    {
        // Returning true lets the handler chain continue.
        return true;
    }

    /**
     * do nothing for faults. The actual fault message would have been logged by ProducerMonitorResponseHandler
     */
    @Override
    public boolean handleFault(MessageContext msgCtx)
    {
        return true;
    }

    /**
     * get the current servlet context from the current http request referenced by msgCtx
     */
    protected ServletContext getServletContext(MessageContext msgCtx)
    {
        return getServletContext(getRequest(msgCtx));
    }

    /**
     * for monitoring, the remote host of the current http request is used as the URL
     */
    protected String getURL(MessageContext msgCtx)
    {
        return getRequest(msgCtx).getRemoteHost();
    }

    /**
     * get the servlet context for the context path of the given http request
     */
    private ServletContext getServletContext(HttpServletRequest request)
    {
        // The context is looked up on the default HTTP server by the request's context path, so
        // the request must belong to a web application deployed there.
        HttpServer httpServer = WebService.defaultHttpServer();
        return httpServer.getServletContextManager().getContextForContextPath(request.getContextPath());
    }

    /**
     * get the current http request object for the current instance of msgCtx
     */
    private HttpServletRequest getRequest(MessageContext msgCtx)
    {
        // The casts require msgCtx to be a WlMessageContext whose connection uses an
        // HttpServerTransport; any other context or transport fails with ClassCastException.
        WlMessageContext wlMessageContext = (WlMessageContext) msgCtx;
        HttpServerTransport transport =
            (HttpServerTransport) wlMessageContext.getDispatcher().getConnection().getTransport();
        return transport.getRequest();
    }

    /**
     * add all headers in the http request referenced by messageContext to the log message
     */
    protected void addTransportHeaders(SOAPMessageContext messageContext, int type, HttpLogMessageImpl logMessage)
    {
        HttpServletRequest httpRequest =
            ((HttpServerTransport) ((WlMessageContext) messageContext).getDispatcher().getConnection()
                .getTransport()).getRequest();
        // add every header in the transport to the log information
        Enumeration e1 = httpRequest.getHeaderNames();
        // A header with several values yields one log entry per value, in the order getHeaders
        // returns them, so repeated headers are not collapsed.
        while (e1.hasMoreElements())
        {
            String name = (String) e1.nextElement();
            Enumeration e2 = httpRequest.getHeaders(name);
            while (e2.hasMoreElements())
            {
                logMessage.addHeader(name, (String) e2.nextElement());
            }
        }
    }

}
