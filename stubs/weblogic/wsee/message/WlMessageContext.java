// Stand-in for the application server's web-service message context (host code, not part of this project).
package weblogic.wsee.message;

import javax.xml.rpc.handler.MessageContext;

import weblogic.wsee.ws.dispatch.Dispatcher;

/**
 * A message context that knows the dispatcher of its exchange.
 */
public interface WlMessageContext extends MessageContext
{
    Dispatcher getDispatcher();

    /** The context as a WlMessageContext (ClassCastException if it is not one). */
    static WlMessageContext narrow(MessageContext context)
    {
        return (WlMessageContext) context;
    }
}
