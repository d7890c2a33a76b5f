// Stand-in for the application server's web-services security policy enforcement (host code, not part of this project).
package weblogic.wsee.security;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.soap.SOAPFaultException;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.wsee.handler.WLHandler;

/**
 * The runtime's SECURITY_SERVER_POLICY_HANDLER: when the policy selected for the message requires
 * an identity (Boolean property com.bea.wsrp.policy.identityRequired, left by the producer's policy
 * selection handler) and no subject was established, the request fails with
 * wsse:FailedAuthentication.
 */
public class PolicyServerHandler extends GenericHandler implements WLHandler
{
    public static final String IDENTITY_REQUIRED = "com.bea.wsrp.policy.identityRequired";

    public QName[] getHeaders()
    {
        return new QName[0];
    }

    public boolean handleRequest(MessageContext context)
    {
        if (Boolean.TRUE.equals(context.getProperty(IDENTITY_REQUIRED))
                && !(context.getProperty(WssServerHandler.SUBJECT) instanceof AuthenticatedSubject))
        {
            throw new SOAPFaultException(WssServerHandler.FAILED_AUTHENTICATION,
                                         "The security policy requires an authenticated identity", null, null);
        }
        return true;
    }

    /** Nothing is held per exchange, so closing needs no work. */
    public boolean handleClosure(MessageContext context)
    {
        return true;
    }
}
