// Stand-in for the portal framework's security context values (host code, not part of this project).
package com.bea.p13n.entitlements.service;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named values handed to security checks along with a resource. */
public class P13nContextHandler
{
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /** Pairs names[i] with values[i]. */
    public P13nContextHandler(String[] names, Object[] values)
    {
        for (int i = 0; i < names.length; i++)
            this.values.put(names[i], values[i]);
    }

    public Object getValue(String name)
    {
        return values.get(name);
    }
}
