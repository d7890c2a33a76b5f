// Stand-in for the page-flow library's utilities (unserved library, small working replacement).
package org.apache.beehive.netui.pageflow;

import org.apache.beehive.netui.core.urltemplates.URLTemplatesFactory;

import javax.servlet.ServletContext;

/** Page-flow helpers. */
public class PageFlowUtils
{
    /** A new, empty URL templates factory (call load to read the web application's templates). */
    public static URLTemplatesFactory createURLTemplatesFactory(ServletContext servletContext)
    {
        return new URLTemplatesFactory();
    }

    /**
     * The module path of a context-relative URI: its directory, e.g. "/flows/a" for
     * "/flows/a/next.do", "" for "/next.do" or a URI without a slash.
     */
    public static String getModulePathForRelativeURI(String uri)
    {
        int slash = uri == null ? -1 : uri.lastIndexOf('/');
        return slash <= 0 ? "" : uri.substring(0, slash);
    }
}
