/*
 * Logs each request, response and fault as a message of the matching MessageLogger type, and
 * always returns true so the chain continues. Subclasses supply the servlet context, the URL of
 * the other side and the transport headers. log checks that the message context is SOAP and that
 * monitoring is enabled for that servlet context, then serializes the message, adds the headers
 * and passes the result to a DefaultMessageLogger.
 */
package com.bea.wsrp.common.wsee.handlers;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.logging.DefaultMessageLogger;
import com.bea.wsrp.logging.HttpLogMessageImpl;
import com.bea.wsrp.logging.MessageLogger;
import com.bea.wsrp.logging.MessageMonitor;
import com.bea.wsrp.transport.soap.MessageFactory;

import javax.servlet.ServletContext;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;

import weblogic.wsee.handler.WLHandler;

/**
 * Logs each SOAP message passing the handler chain, with its transport headers, when message
 * monitoring is on for the web application. Monitoring never stops the chain.
 */
public abstract class BaseMonitorHandler extends BaseHandler implements WLHandler
{
    private static final Debug debug = Debug.getInstance(BaseMonitorHandler.class);

    /**
     * One logger per handler instance, shared by every message this handler sees.
     */
    private final MessageLogger logger = new DefaultMessageLogger();

    /** The web application the message is for. */
    protected abstract ServletContext getServletContext(MessageContext msgCtx);

    /** Names the other side of the exchange in the log. */
    protected abstract String getURL(MessageContext msgCtx);

    /** Adds the transport's headers for a message of the given MessageLogger type. */
    protected abstract void addTransportHeaders(SOAPMessageContext messageContext, int type, HttpLogMessageImpl logMessage);

    public boolean handleRequest(MessageContext msgCtx)
    {
        log(msgCtx, MessageLogger.REQUEST);
        return true;
    }

    public boolean handleResponse(MessageContext msgCtx)
    {
        log(msgCtx, MessageLogger.RESPONSE);
        return true;
    }

    public boolean handleFault(MessageContext msgCtx)
    {
        log(msgCtx, MessageLogger.FAULT);
        return true;
    }

    /**
     * Closure is not logged.
     */
    public boolean handleClosure(MessageContext msgCtx)
    {
        return true;
    }

    /**
     * Declares no SOAP headers of its own.
     */
    public QName[] getHeaders()
    {
        return new QName[0];
    }

    private void log(MessageContext msgCtx, int type)
    {
        try
        {
            ServletContext servletContext = getServletContext(msgCtx);
            // Non-SOAP contexts are skipped. Monitoring is checked per message, so turning it on
            // takes effect from the next message.
            if (msgCtx instanceof SOAPMessageContext && MessageMonitor.isMonitorEnabled(servletContext))
            {
                SOAPMessageContext soapContext = (SOAPMessageContext) msgCtx;
                String text = MessageFactory.getInstance().createSoapMessage(soapContext.getMessage()).toString();
                // A null servlet context gives a null context path in the log message rather than
                // an exception.
                HttpLogMessageImpl logMessage = new HttpLogMessageImpl(type, getURL(msgCtx),
                    servletContext == null ? null : servletContext.getContextPath(), text);
                addTransportHeaders(soapContext, type, logMessage);
                logger.log(logMessage);
            }
        }
        catch (RuntimeException e)
        {
            // Runtime failures while logging only reach debug output, so a logging error never
            // becomes a fault or stops the chain.
            debug.out(e);
        }
    }
}
