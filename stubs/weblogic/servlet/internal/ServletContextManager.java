// Stand-in for the application server's registry of web application contexts (host code, not part of this project).
package weblogic.servlet.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The web application contexts of a server, found by context path. Each WebAppServletContext
 * registers itself when it is created.
 */
public final class ServletContextManager
{
    private final List<WebAppServletContext> contexts = new CopyOnWriteArrayList<WebAppServletContext>();

    ServletContextManager()
    {
    }

    void add(WebAppServletContext context)
    {
        contexts.add(context);
    }

    /** All contexts, oldest first. */
    public List<WebAppServletContext> getContexts()
    {
        return java.util.Collections.unmodifiableList(contexts);
    }

    /** The most recently created context with this path ("" or "/" for the root), or null. */
    public WebAppServletContext getContextForContextPath(String contextPath)
    {
        String path = contextPath == null || "/".equals(contextPath) ? "" : contextPath;
        for (int i = contexts.size() - 1; i >= 0; i--)
        {
            WebAppServletContext context = contexts.get(i);
            if (path.equals(context.getContextPath()))
            {
                return context;
            }
        }
        return null;
    }
}
