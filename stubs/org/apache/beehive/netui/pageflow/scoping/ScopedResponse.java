// Stand-in for the page-flow library's scoped response (unserved library, small working replacement).
package org.apache.beehive.netui.pageflow.scoping;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/** A response that keeps the redirect and headers of scoped content instead of sending them. */
public interface ScopedResponse extends HttpServletResponse
{
    boolean isRedirect();

    String getRedirectURI();

    /** Header name to its values (String, Integer, Date or Cookie), in the order set. */
    Map<String, List<Object>> getHeaders();
}
