// Stand-in for the application server's web-services handler type (host code, not part of this project).
package weblogic.wsee.handler;

import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.MessageContext;

/**
 * A JAX-RPC handler that is also told when the exchange is closed, after the response or fault.
 */
public interface WLHandler extends Handler
{
    boolean handleClosure(MessageContext context);
}
