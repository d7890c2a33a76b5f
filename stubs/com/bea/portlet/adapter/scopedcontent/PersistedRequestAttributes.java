// Stand-in for the portal framework's kept request attributes (host code, not part of this project).
package com.bea.portlet.adapter.scopedcontent;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Keeps the request attributes an action set, in the session under its scope, so that the
 * following renders of the same scope see them.
 */
public class PersistedRequestAttributes
{
    private static final String PREFIX = PersistedRequestAttributes.class.getName() + ".";

    /** Which attributes are kept: all but the container's, the framework's and the library's own. */
    public static class Strategy
    {
        public boolean shouldPersist(String name, Object value)
        {
            return !(name.startsWith("javax.servlet.") || name.startsWith("com.bea.portlet.")
                     || name.startsWith("org.apache.beehive.") || name.startsWith("org.apache.struts.action.MAPPING"));
        }
    }

    /** Replaces the kept attributes of a scope by the chosen ones of the map. */
    public static void save(HttpServletRequest request, String scope, Map<String, Object> attributes, Strategy strategy)
    {
        Map<String, Object> kept = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : attributes.entrySet())
            if (strategy.shouldPersist(e.getKey(), e.getValue()))
                kept.put(e.getKey(), e.getValue());
        HttpSession session = request.getSession(!kept.isEmpty());
        if (session != null)
            session.setAttribute(PREFIX + scope, kept);
    }

    /** Sets the kept attributes of a scope on a request, where it has none of that name. */
    @SuppressWarnings("unchecked")
    public static void restore(HttpServletRequest request, String scope, ServletRequest target)
    {
        HttpSession session = request.getSession(false);
        Map<String, Object> kept = session == null ? null : (Map<String, Object>) session.getAttribute(PREFIX + scope);
        if (kept != null)
            for (Map.Entry<String, Object> e : kept.entrySet())
                if (target.getAttribute(e.getKey()) == null)
                    target.setAttribute(e.getKey(), e.getValue());
    }
}
