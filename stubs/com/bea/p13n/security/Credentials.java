// Stand-in for the portal framework's credential store (host code, not part of this project).
package com.bea.p13n.security;

import com.bea.p13n.entitlements.resource.P13nResource;
import com.bea.p13n.entitlements.service.P13nContextHandler;

import javax.security.auth.login.CredentialNotFoundException;

/**
 * Looks up credentials by alias. An alias is defined by the system property
 * {@code wsrp.credential.<alias>} with the value {@code user:password}.
 */
public class Credentials
{
    /** Returns the credential stored under an alias for a resource. */
    public static CredentialItem getAliasResourceCredential(Object subject, P13nResource resource, String alias,
                                                            P13nContextHandler context)
        throws CredentialNotFoundException
    {
        String value = System.getProperty("wsrp.credential." + alias);
        int colon = value == null ? -1 : value.indexOf(':');
        if (colon < 0)
            throw new CredentialNotFoundException("No credential for alias " + alias + " of " + resource);
        return new CredentialItem(value.substring(0, colon), value.substring(colon + 1).toCharArray());
    }
}
