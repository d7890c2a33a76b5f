/*
 * Pairs an assertion element with the remote host it came from; both are fixed at construction,
 * and the element is returned as stored.
 */
package com.bea.wsrp.security;

import org.w3c.dom.Element;

/**
 * A SAML assertion taken from a SOAP header, with the host that sent it: the token passed to
 * identity assertion.
 */
public class AssertionHolder
{
    private final Element assertion;

    private final String remoteHost;

    public AssertionHolder(Element assertion, String remoteHost)
    {
        this.assertion = assertion;
        this.remoteHost = remoteHost;
    }

    public Element getAssertion()
    {
        return assertion;
    }
}
