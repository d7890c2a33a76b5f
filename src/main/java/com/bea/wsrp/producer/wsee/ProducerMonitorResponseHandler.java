package com.bea.wsrp.producer.wsee;

import com.bea.wsrp.common.wsee.handlers.BaseMonitorHandler;
import com.bea.wsrp.logging.HttpLogMessageImpl;
import com.bea.wsrp.logging.LoggableHttpResponse;

import javax.servlet.ServletContext;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import weblogic.servlet.internal.HttpServer;
import weblogic.servlet.internal.ServletResponseImpl;
import weblogic.servlet.internal.WebService;
import weblogic.wsee.connection.transport.servlet.HttpServerTransport;
import weblogic.wsee.message.WlMessageContext;

/**
 * Moniotoring for handling outgoing messages to consumer
 * 
 */
public class ProducerMonitorResponseHandler extends BaseMonitorHandler
{

    /**
     * do nothing as Request would have been handled by the SOAP handler already
     */
    @Override
    public boolean handleRequest(MessageContext msgCtx)
    {
        // Returning true keeps the chain processing.
        return true;
    }

    /**
     * the handler which handles outgoing messages.
     */
    @Override
    public boolean handleResponse(MessageContext msgCtx)
    {
        return super.handleResponse(msgCtx);
    }

    /**
     * faults are logged here, as the request handling method in this handler is a no-op.
     */
    @Override
    public boolean handleFault(MessageContext msgCtx)
    {
        // This handler does nothing on requests, so faults are logged only here.
        return super.handleFault(msgCtx);
    }

    /**
     * get the current servlet context from the current http request reference by msgCtx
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
        HttpServer httpServer = WebService.defaultHttpServer();
        return httpServer.getServletContextManager().getContextForContextPath(request.getContextPath());
    }

    /**
     * retrieve the current http request object for the current message context instance
     */
    private HttpServletRequest getRequest(MessageContext msgCtx)
    {
        // The casts require a WlMessageContext carried over an HttpServerTransport; anything else
        // throws ClassCastException.
        WlMessageContext wlMessageContext = (WlMessageContext) msgCtx;
        HttpServerTransport transport =
            (HttpServerTransport) wlMessageContext.getDispatcher().getConnection().getTransport();
        return transport.getRequest();
    }

    /**
     * add the standard headers in the response transport for the response which is being generated from the SOAP
     * message context to the log message
     */
    protected void addTransportHeaders(SOAPMessageContext messageContext, int type, HttpLogMessageImpl logMessage)
    {
        HttpServletResponse httpResponse =
            ((HttpServerTransport) ((WlMessageContext) messageContext).getDispatcher().getConnection()
                .getTransport()).getResponse();

        // Filters may have wrapped the response, so the container's implementation is reached by
        // unwrapping before getHeader is called on it.
        ServletResponseImpl servletResponse = getWlServletResponseImpl(httpResponse);

        // When unwrapping finds no ServletResponseImpl, no headers are logged and nothing fails.
        if (null != servletResponse)
        {
            // add only standard headers to the logging instance. Definitions come from LoggableHttpResponse
            for (String str : LoggableHttpResponse.standardHeaders)
            {
                // Only names listed in LoggableHttpResponse.standardHeaders are read. Headers that
                // are not set come back as null and are skipped, so the log holds only headers
                // actually present.
                String header = servletResponse.getHeader(str);
                if (header != null)
                {
                    logMessage.addHeader(str, header);
                }
            }
        }
    }

    /**
     * recursively get to the WLS ServletResponse object that is part of the response thats being generated in the
     * current processing cycle
     */
    private ServletResponseImpl getWlServletResponseImpl(ServletResponse current)
    {
        // The result is null when current is null or is neither a ServletResponseImpl nor a
        // wrapper. Each wrapper layer adds one recursion level until the container's own response
        // object is reached.
        ServletResponseImpl impl = null;
        if (current instanceof ServletResponseImpl)
        {
            impl = (ServletResponseImpl) current;
        }
        else if (current instanceof ServletResponseWrapper)
        {
            impl = getWlServletResponseImpl(((ServletResponseWrapper) current).getResponse());
        }
        return impl;
    }

}
