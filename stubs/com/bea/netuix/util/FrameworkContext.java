// Stand-in for the portal framework's request context hooks (host code, not part of this project).
package com.bea.netuix.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Lets the framework adjust URLs written while a request runs. */
public class FrameworkContext
{
    /** A URL and its parameters, open for change by the framework. */
    public interface UpdateURLContext
    {
        Map<String, List<String>> getParameters();

        /** Replaces the values of a parameter; null or no values remove it. */
        void setParameter(String name, List<String> values);
    }

    /**
     * Copies the framework's pass-through parameters (see {@link FrameworkUrlConstants}) that the
     * current request carries into the URL, unless the URL sets them already.
     */
    public static void updateURL(HttpServletRequest request, UpdateURLContext context)
    {
        Map<String, List<String>> parameters = context.getParameters();
        for (String name : FrameworkUrlConstants.getPassthruParameters())
        {
            String[] values = request.getParameterValues(name);
            if (values != null && (parameters == null || !parameters.containsKey(name)))
                context.setParameter(name, Arrays.asList(values));
        }
    }
}
