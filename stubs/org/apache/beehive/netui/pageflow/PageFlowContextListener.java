// Stand-in for the page-flow library's web-app start listener (unserved library, small working replacement).
package org.apache.beehive.netui.pageflow;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.beehive.netui.core.urltemplates.URLTemplatesFactory;

/** Registers the web application's URL templates when it starts, so rewriters find them. */
public class PageFlowContextListener implements ServletContextListener
{
    public void contextInitialized(ServletContextEvent event)
    {
        ServletContext context = event.getServletContext();
        URLTemplatesFactory templates = PageFlowUtils.createURLTemplatesFactory(context);
        templates.load(context);
        URLTemplatesFactory.initServletContext(context, templates);
    }

    public void contextDestroyed(ServletContextEvent event)
    {
    }
}
