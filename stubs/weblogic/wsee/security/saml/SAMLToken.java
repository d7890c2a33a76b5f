// Stand-in for the application server's SAML security token (host code, not part of this project).
package weblogic.wsee.security.saml;

import org.w3c.dom.Element;

/**
 * A SAML assertion carried in a WS-Security header.
 */
public class SAMLToken
{
    private final Element assertion;

    public SAMLToken(Element assertion)
    {
        this.assertion = assertion;
    }

    public Element getAssertion()
    {
        return assertion;
    }
}
