/*
 * Maps portlet mode and window state names between bare and namespaced forms. The four standard
 * names of each list get "wsrp:", and any other bare name gets the given or default producer
 * prefix. denamespaceName strips a given prefix back off.
 */
package com.bea.wsrp.util;

import java.util.Arrays;
import java.util.List;

/**
 * Portlet mode and window state names as WSRP writes them: "wsrp:" for the standard ones, a
 * producer prefix such as "wlp:portlet:mode:" for custom ones.
 */
public final class WsrpConstantUtils
{
    public static final String MODE_PREFIX = "wlp:portlet:mode:";

    public static final String WINDOW_STATE_PREFIX = "wlp:portlet:windowState:";

    private static final List<String> MODES = Arrays.asList("view", "edit", "help", "preview");

    private static final List<String> WINDOW_STATES = Arrays.asList("normal", "minimized", "maximized", "solo");

    private WsrpConstantUtils()
    {
    }

    public static String getNamespacedModeName(String mode)
    {
        return getNamespacedModeName(mode, MODE_PREFIX);
    }

    /** "edit" gives "wsrp:edit", a custom "x" gives prefix + "x"; names with a ':' are kept. */
    public static String getNamespacedModeName(String mode, String prefix)
    {
        return namespace(mode, prefix, MODES);
    }

    public static String getNamespacedWindowStateName(String windowState)
    {
        return getNamespacedWindowStateName(windowState, WINDOW_STATE_PREFIX);
    }

    /** "normal" gives "wsrp:normal", a custom "x" gives prefix + "x"; names with a ':' are kept. */
    public static String getNamespacedWindowStateName(String windowState, String prefix)
    {
        return namespace(windowState, prefix, WINDOW_STATES);
    }

    /** The name without the prefix, or the name as is when it does not start with it. */
    public static String denamespaceName(String name, String prefix)
    {
        // denamespaceName("wlp:portlet:mode:x", MODE_PREFIX) gives "x". "wsrp:view" comes back
        // unchanged because it does not start with that prefix.
        return name != null && name.startsWith(prefix) ? name.substring(prefix.length()) : name;
    }

    private static String namespace(String name, String prefix, List<String> standard)
    {
        // A name containing a colon counts as already namespaced, so "wsrp:view" passes through
        // unchanged and namespacing twice changes nothing.
        if (name == null || name.indexOf(':') >= 0)
            return name;
        // Matching is case-sensitive: "Edit" is not standard and becomes "wlp:portlet:mode:Edit"
        // with the default prefix.
        return standard.contains(name) ? "wsrp:" + name : prefix + name;
    }
}
