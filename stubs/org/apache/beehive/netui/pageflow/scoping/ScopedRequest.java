// Stand-in for the page-flow library's scoped request (unserved library, small working replacement).
package org.apache.beehive.netui.pageflow.scoping;

import javax.servlet.http.HttpServletRequest;

/** A request seen by content running inside one portlet's scope. */
public interface ScopedRequest extends HttpServletRequest
{
    /** The key of the scope, e.g. the portlet's namespace prefix. */
    Object getScopeKey();
}
