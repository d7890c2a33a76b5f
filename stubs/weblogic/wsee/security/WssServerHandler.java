// Stand-in for the application server's web-services security handler (host code, not part of this project).
package weblogic.wsee.security;

import javax.security.auth.login.LoginException;
import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.soap.SOAPFaultException;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.SecurityServiceManager;
import weblogic.security.services.Authentication;
import weblogic.wsee.handler.WLHandler;
import weblogic.wsee.security.saml.SAMLToken;
import weblogic.xml.crypto.wss.WSSecurityContext;
import weblogic.xml.crypto.wss.api.UsernameToken;

/**
 * The runtime's SECURITY_HANDLER: the user named by the first SAML assertion or username token in
 * a wsse:Security header becomes the message's subject (property weblogic.wsee.wss.subject),
 * through the plain identity asserter; a failed assertion is a wsse:FailedAuthentication fault.
 * Signatures and passwords are not checked.
 */
public class WssServerHandler extends GenericHandler implements WLHandler
{
    public static final String SUBJECT = "weblogic.wsee.wss.subject";

    static final QName FAILED_AUTHENTICATION = new QName(WSSecurityContext.WSSE_NS, "FailedAuthentication", "wsse");

    public QName[] getHeaders()
    {
        return new QName[] {new QName(WSSecurityContext.WSSE_NS, "Security")};
    }

    public boolean handleRequest(MessageContext context)
    {
        WSSecurityContext security = WSSecurityContext.getSecurityContext(context);
        if (security == null || context.getProperty(SUBJECT) != null)
        {
            return true;
        }
        for (Object token : security.getSecurityTokens())
        {
            Object identity = token instanceof SAMLToken ? ((SAMLToken) token).getAssertion()
                    : token instanceof UsernameToken ? ((UsernameToken) token).getUsername() : null;
            if (identity != null)
            {
                try
                {
                    context.setProperty(SUBJECT, AuthenticatedSubject.getFromSubject(Authentication.assertIdentity(
                            SecurityServiceManager.getDefaultRealmName(), token.getClass().getSimpleName(), identity)));
                    break;
                }
                catch (LoginException e)
                {
                    throw new SOAPFaultException(FAILED_AUTHENTICATION, e.getMessage(), null, null);
                }
            }
        }
        return true;
    }

    /** Nothing is held per exchange, so closing needs no work. */
    public boolean handleClosure(MessageContext context)
    {
        return true;
    }
}
