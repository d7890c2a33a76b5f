// Stand-in for the portal framework's security context values (host code, not part of this project).
package com.bea.p13n.entitlements.service;

/** Named values handed to security checks along with a resource. */
public class P13nContextHandler
{
    /** Pairs names[i] with values[i]. */
    public P13nContextHandler(String[] names, Object[] values)
    {
    }
}
