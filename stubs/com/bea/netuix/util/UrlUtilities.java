// Stand-in for the portal framework's URL utilities (host code, not part of this project).
package com.bea.netuix.util;

/** Small URL string helpers. */
public class UrlUtilities
{
    /** Turns every {@code &amp;} entity of a URL back into a plain {@code &}; null stays null. */
    public static String stripAmpEntity(String url)
    {
        return url == null ? null : url.replace("&amp;", "&");
    }
}
