// Stand-in for the portal framework's URL parameter names (host code, not part of this project).
package com.bea.netuix.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Names of the query parameters the portal framework reserves for its own URLs. */
public class FrameworkUrlConstants
{
    /** Page, window, mode, state, locale and target parameters of framework URLs. */
    private static final Set<String> RESERVED = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        "_nfpb", "_nfto", "_nfxr", "_nfls", "_nffvid", "_pageLabel", "_windowLabel", "_mode", "_state",
        "_portlet.async", "_dsp")));

    /** Parameters copied unchanged from a request into the URLs written for it: locale and display. */
    private static final Set<String> PASSTHRU = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        "_nfls", "_dsp")));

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
