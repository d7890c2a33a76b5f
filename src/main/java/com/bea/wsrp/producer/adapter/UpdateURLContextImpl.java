/*
 * Gives the framework a read view of a URL's parameters and a way to change them, then writes the
 * changes back. setParameter works on a copy made at the first change, and getParameters shows
 * that copy once it exists. commit must be called afterwards to replace the URI's query. The map
 * passed to the constructor is never modified.
 */
package com.bea.wsrp.producer.adapter;

import com.bea.netuix.util.FrameworkContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.beehive.netui.core.urls.MutableURI;

/**
 * Lets the portal framework update a URL and its parameters before the WSRP rewrite. Changes are
 * collected on a copy of the parameters ({@link #parametersForUpdate}, null while nothing changed)
 * and written into the URI by {@link #commit()}. Values are taken as already encoded.
 */
public class UpdateURLContextImpl implements FrameworkContext.UpdateURLContext
{
    private final MutableURI uri;
    private final Map<String, List<String>> parameters;

    /**
     * The updated parameters; null until the framework changes one.
     */
    Map<String, List<String>> parametersForUpdate;

    public UpdateURLContextImpl(MutableURI uri, Map<String, List<String>> parameters)
    {
        this.uri = uri;
        this.parameters = parameters;
    }

    public MutableURI getURI()
    {
        return uri;
    }

    public Map<String, List<String>> getParameters()
    {
        Map<String, List<String>> current = (parametersForUpdate != null) ? parametersForUpdate : parameters;
        // A null original map with no changes reads as an empty map, and callers get an
        // unmodifiable view in either case.
        if (current == null)
            return Collections.emptyMap();
        return Collections.unmodifiableMap(current);
    }

    /**
     * Replaces the values of a parameter; null or no values remove it.
     */
    public void setParameter(String name, List<String> values)
    {
        // The first change copies the original map in its order, so later changes never reach the
        // caller's map. Removing an absent name still makes the copy, so commit then rewrites the
        // query.
        if (parametersForUpdate == null)
        {
            parametersForUpdate = new LinkedHashMap<String, List<String>>();
            if (parameters != null)
                parametersForUpdate.putAll(parameters);
        }
        if (values == null || values.isEmpty())
            parametersForUpdate.remove(name);
        else
            parametersForUpdate.put(name, new ArrayList<String>(values));
    }

    /**
     * Writes the updated parameters into the URI's query. Does nothing when no parameter changed.
     */
    public void commit()
    {
        if (parametersForUpdate == null)
            return;
        // Clearing the query first drops removed parameters. For example, original a=1&b=2 with b
        // removed and c set to 3 ends as a=1&c=3.
        uri.setQuery("");
        for (Map.Entry<String, List<String>> entry : parametersForUpdate.entrySet())
        {
            for (String value : entry.getValue())
                uri.addParameter(entry.getKey(), value, true);
        }
    }
}
