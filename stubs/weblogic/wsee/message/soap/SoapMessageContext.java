// Stand-in for the application server's SOAP message context (host code, not part of this project).
package weblogic.wsee.message.soap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

import weblogic.wsee.message.WlMessageContext;
import weblogic.wsee.ws.dispatch.Dispatcher;

/**
 * The context a SOAP exchange passes through the handler chain: the current SAAJ message (request,
 * then response or fault), properties, and the dispatcher.
 */
public class SoapMessageContext implements SOAPMessageContext, WlMessageContext
{
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private final Dispatcher dispatcher;
    private SOAPMessage message;

    public SoapMessageContext(SOAPMessage message, Dispatcher dispatcher)
    {
        this.message = message;
        this.dispatcher = dispatcher;
    }

    public Dispatcher getDispatcher()
    {
        return dispatcher;
    }

    public SOAPMessage getMessage()
    {
        return message;
    }

    public void setMessage(SOAPMessage message)
    {
        this.message = message;
    }

    /** This endpoint acts in no SOAP role besides the ultimate receiver. */
    public String[] getRoles()
    {
        return new String[0];
    }

    public void setProperty(String name, Object value)
    {
        properties.put(name, value);
    }

    public Object getProperty(String name)
    {
        return properties.get(name);
    }

    public void removeProperty(String name)
    {
        properties.remove(name);
    }

    public boolean containsProperty(String name)
    {
        return properties.containsKey(name);
    }

    public Iterator getPropertyNames()
    {
        return properties.keySet().iterator();
    }
}
