// Stand-in for the page-flow library's internal utilities (unserved library, small working replacement).
package org.apache.beehive.netui.pageflow.internal;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;

/** Page-flow internals. */
public class InternalUtils
{
    /**
     * The controller class of a module: the class {@code Controller} in the package named by the
     * module path, e.g. "flows.a.Controller" for "/flows/a".
     */
    public static String getFlowControllerClassName(String modulePath, ServletRequest request,
                                                    ServletContext servletContext)
    {
        String pkg = modulePath.startsWith("/") ? modulePath.substring(1) : modulePath;
        return pkg.length() == 0 ? "Controller" : pkg.replace('/', '.') + ".Controller";
    }
}
