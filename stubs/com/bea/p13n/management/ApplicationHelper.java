// Stand-in for the portal framework's application naming helper (host code, not part of this project).
package com.bea.p13n.management;

import javax.servlet.ServletContext;

/**
 * Names of the running application. The enterprise application is named by the system property
 * {@code wsrp.application.name} (default "wsrp"); a web application by its context path without
 * the leading slash ("ROOT" for the root context).
 */
public class ApplicationHelper
{
    public static String getNonVersionedAppName()
    {
        String name = System.getProperty("wsrp.application.name", "wsrp");
        int at = name.indexOf('#');
        return at < 0 ? name : name.substring(0, at);
    }

    public static String getWebAppName(ServletContext servletContext)
    {
        String path = servletContext.getContextPath();
        return path == null || path.length() <= 1 ? "ROOT" : path.substring(1);
    }
}
