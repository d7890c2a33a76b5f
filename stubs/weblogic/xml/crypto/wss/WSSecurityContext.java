// Stand-in for the application server's WS-Security message context (host code, not part of this project).
package weblogic.xml.crypto.wss;

import java.util.ArrayList;
import java.util.List;

import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import weblogic.wsee.security.saml.SAMLToken;
import weblogic.xml.crypto.wss.api.UsernameToken;

/**
 * The security tokens of a message's wsse:Security headers: SAML assertions and username tokens.
 */
public class WSSecurityContext
{
    public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    private final List<Object> tokens = new ArrayList<Object>();

    private WSSecurityContext()
    {
    }

    /** The context of the message in a SOAP message context, or null if it has no wsse:Security header. */
    public static WSSecurityContext getSecurityContext(MessageContext context)
    {
        try
        {
            SOAPHeader header = context instanceof SOAPMessageContext
                    ? ((SOAPMessageContext) context).getMessage().getSOAPHeader() : null;
            NodeList securities = header == null ? null : header.getElementsByTagNameNS(WSSE_NS, "Security");
            if (securities == null || securities.getLength() == 0)
            {
                return null;
            }
            WSSecurityContext security = new WSSecurityContext();
            for (int i = 0; i < securities.getLength(); i++)
            {
                for (Node n = securities.item(i).getFirstChild(); n != null; n = n.getNextSibling())
                {
                    security.addToken(n);
                }
            }
            return security;
        }
        catch (SOAPException e)
        {
            return null;
        }
    }

    private void addToken(Node n)
    {
        String ns = n.getNamespaceURI();
        if (n instanceof Element && "Assertion".equals(n.getLocalName()) && ns != null && ns.startsWith("urn:oasis:names:tc:SAML:"))
        {
            tokens.add(new SAMLToken((Element) n));
        }
        else if (n instanceof Element && "UsernameToken".equals(n.getLocalName()) && WSSE_NS.equals(ns))
        {
            NodeList names = ((Element) n).getElementsByTagNameNS(WSSE_NS, "Username");
            final String user = names.getLength() == 0 ? null : names.item(0).getTextContent().trim();
            tokens.add(new UsernameToken()
            {
                public String getUsername()
                {
                    return user;
                }
            });
        }
    }

    /** SAMLToken and UsernameToken objects, in header order. */
    public List getSecurityTokens()
    {
        return tokens;
    }
}
