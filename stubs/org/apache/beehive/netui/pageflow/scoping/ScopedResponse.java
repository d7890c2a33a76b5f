// Stand-in for the page-flow library's scoped response (unserved library, small working replacement).
package org.apache.beehive.netui.pageflow.scoping;

import javax.servlet.http.HttpServletResponse;

/** A response that keeps the redirect and headers of scoped content instead of sending them. */
public interface ScopedResponse extends HttpServletResponse
{
}
