// Stand-in for the portal framework's URL parameter names (host code, not part of this project).
package com.bea.netuix.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Names of the query parameters the portal framework reserves for its own URLs. */
public class FrameworkUrlConstants
{
    /** The framework parameters the producer's URL rewriters name: window, mode and state. */
    private static final Set<String> RESERVED = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        "_nfpb", "_nfto", "_windowLabel", "_mode", "_state")));

    /** Parameters copied unchanged from a request into the URLs written for it: none here. */
    private static final Set<String> PASSTHRU = Collections.emptySet();

    /** Returns every reserved parameter name (read-only). */
    public static Set<String> getAllReservedParameters()
    {
        return RESERVED;
    }

    /** Returns the names passed through from request to URL (read-only). */
    public static Set<String> getPassthruParameters()
    {
        return PASSTHRU;
    }
}
