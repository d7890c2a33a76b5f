/*
 * On each request, asks the subclass whether identity is required and stores that flag in the
 * message context. It then stores the name of either the identity policy or the subclass's default
 * policy for later handlers to read. Responses keep GenericHandler's default handling, and closure
 * always returns true.
 */
package com.bea.wsrp.common.wsee.handlers;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.soap.SOAPFaultException;

import weblogic.wsee.handler.WLHandler;

/**
 * Selects the WS-Policy for an incoming request: the identity policy when the subclass finds
 * identity required, else the subclass's default policy (none if null). The choice is left in
 * the message context for the security handlers after this one.
 */
public abstract class BasePolicySelectionHandler extends BaseHandler implements WLHandler
{
    /** Message context property: Boolean, whether the request must carry an identity. */
    public static final String IDENTITY_REQUIRED_PROPERTY = "com.bea.wsrp.policy.identityRequired";

    /** Message context property: String, name of the selected policy. */
    public static final String POLICY_PROPERTY = "com.bea.wsrp.policy.name";

    /** The policy selected when identity is required. */
    public static final String IDENTITY_POLICY = "wsrp-identity-policy";

    protected abstract boolean isIdentityRequired(MessageContext messageContext);

    protected abstract String getDefaultPolicyName(MessageContext messageContext);

    /** Turns a failure during selection into a server fault. */
    protected void handleException(Exception e) throws SOAPFaultException, JAXRPCException
    {
        // getLocalizedMessage may be null, in which case throwSoapFault uses the exception's
        // toString as the fault string.
        throwSoapFault("Server", e.getLocalizedMessage(), e);
    }

    public boolean handleRequest(MessageContext messageContext)
    {
        try
        {
            boolean identityRequired = isIdentityRequired(messageContext);
            // The flag is always set, even when no policy name follows.
            messageContext.setProperty(IDENTITY_REQUIRED_PROPERTY, Boolean.valueOf(identityRequired));
            String policy = identityRequired ? IDENTITY_POLICY : getDefaultPolicyName(messageContext);
            // A null default policy leaves POLICY_PROPERTY unset, so later handlers see no policy;
            // when identity is required the policy is always IDENTITY_POLICY.
            if (policy != null)
                messageContext.setProperty(POLICY_PROPERTY, policy);
        }
        catch (SOAPFaultException e)
        {
            // A SOAP fault raised by a subclass is rethrown unchanged instead of being rewrapped
            // as a Server fault.
            throw e;
        }
        catch (Exception e)
        {
            handleException(e);
        }
        // Reached only when nothing was thrown, so the chain continues after a successful
        // selection.
        return true;
    }

    public boolean handleClosure(MessageContext messageContext)
    {
        return true;
    }

    public QName[] getHeaders()
    {
        return new QName[0];
    }
}
