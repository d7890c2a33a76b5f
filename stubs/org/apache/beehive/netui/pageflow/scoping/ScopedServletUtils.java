// Stand-in for the page-flow library's scoping utilities (unserved library, small working replacement).
package org.apache.beehive.netui.pageflow.scoping;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;

/** Helpers for scoped requests. */
public class ScopedServletUtils
{
    /** The scoped request found by unwrapping the given request, or null. */
    public static ScopedRequest unwrapRequest(HttpServletRequest request)
    {
        ServletRequest r = request;
        while (r != null)
        {
            if (r instanceof ScopedRequest)
                return (ScopedRequest) r;
            r = r instanceof ServletRequestWrapper ? ((ServletRequestWrapper) r).getRequest() : null;
        }
        return null;
    }

    /** The name as seen in a scope: the scope's prefix followed by the name. */
    public static String getScopedName(String name, String prefix)
    {
        return prefix == null ? name : prefix + name;
    }
}
