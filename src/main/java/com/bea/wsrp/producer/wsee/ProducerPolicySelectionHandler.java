package com.bea.wsrp.producer.wsee;

import com.bea.wsrp.common.wsee.handlers.BasePolicySelectionHandler;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.util.Constants;

import java.util.Iterator;
import java.util.List;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.soap.SOAPFaultException;

import weblogic.wsee.security.saml.SAMLToken;
import weblogic.xml.crypto.wss.WSSecurityContext;
import weblogic.xml.crypto.wss.api.UsernameToken;

public class ProducerPolicySelectionHandler extends BasePolicySelectionHandler
{
    /**
     * Identity is required when anonymous users are not allowed or when the message carries a SAML or username
     * token.
     */
    protected boolean isIdentityRequired(MessageContext messageContext)
    {
        // When anonymous users are not allowed, identity is always required and the tokens are
        // never inspected.
        if (!ProducerConfig.getInstance().isAllowAnonymousUsers())
            return true;

        WSSecurityContext securityCtx = WSSecurityContext.getSecurityContext(messageContext);
        // A missing security context or token list means no identity is required.
        if (securityCtx != null)
        {
            List tokens = securityCtx.getSecurityTokens();
            if (tokens != null)
            {
                Iterator it = tokens.iterator();
                while (it.hasNext())
                {
                    Object obj = it.next();
                    // The first SAML or username token is enough; other token types do not make
                    // identity required.
                    if (obj instanceof SAMLToken || obj instanceof UsernameToken)
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Determines which WS-Policy file to use
     * 
     * @param messageContext the message to be checked
     * @return The name of the default policy, or null
     */
    protected String getDefaultPolicyName(MessageContext messageContext)
    {
        // Null means no default policy is chosen.
        return null;
    }

    protected void handleException(Exception e) throws SOAPFaultException, JAXRPCException
    {
        // Every exception becomes a generic server fault that carries its localized message and
        // the exception itself.
        throwSoapFault(Constants.Faults.Generic.SERVER_FAULT, e.getLocalizedMessage(), e);
    }
}
