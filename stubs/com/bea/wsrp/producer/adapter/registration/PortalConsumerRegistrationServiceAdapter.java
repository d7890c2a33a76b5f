// Stand-in for the portal's consumer registration plug-in (host code, not part of this project).
package com.bea.wsrp.producer.adapter.registration;

import com.bea.wsrp.bind.PropertyDescription;
import com.bea.wsrp.faults.MissingParametersException;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.model.IPropertyDescription;
import com.bea.wsrp.model.markup.IUserContext;
import com.bea.wsrp.producer.RegistrationPropertyValue;
import com.bea.wsrp.producer.handlers.registration.ConsumerRegistrationServiceAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps consumer registrations in memory (static, since a new adapter is made for each use).
 * Registration property URIs name class-path properties files (e.g. "registration.properties" in
 * WEB-INF/classes); each entry is {@code name=type|label|hint} with type string, boolean, long,
 * double or dateTime; the file's base name is the properties' namespace name.
 */
public class PortalConsumerRegistrationServiceAdapter implements ConsumerRegistrationServiceAdapter
{
    /** Request attribute populateProfile sets: a Map of the user's and registration's data. */
    public static final String PROFILE_ATTRIBUTE = "com.bea.wsrp.producer.profile";

    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private static final Map<Integer, Registration> registrations = new HashMap<Integer, Registration>();
    /** Property name to the namespace name of the file that described it. */
    private static final Map<String, String> namespaces = new HashMap<String, String>();

    /** One consumer's registration. */
    private static final class Registration
    {
        String consumerName, consumerAgent;
        Map<String, Object> properties;
    }

    public int register(String webappName, String consumerName, String consumerAgent, Map registrationData,
                        boolean validate) throws MissingParametersException, OperationFailedException
    {
        int handle = nextHandle.getAndIncrement();
        Registration r = new Registration();
        fill(r, consumerName, consumerAgent, registrationData);
        synchronized (registrations)
        {
            registrations.put(handle, r);
        }
        return handle;
    }

    public void modifyRegistration(int registrationHandle, String webappName, String consumerName,
                                   String consumerAgent, Map registrationData, boolean validate)
        throws MissingParametersException, OperationFailedException
    {
        synchronized (registrations)
        {
            fill(get(registrationHandle), consumerName, consumerAgent, registrationData);
        }
    }

    public void deregister(int registrationHandle) throws OperationFailedException
    {
        synchronized (registrations)
        {
            if (registrations.remove(registrationHandle) == null)
                throw new OperationFailedException("Unknown registration " + registrationHandle);
        }
    }

    public boolean isRegistered(int registrationHandle)
    {
        synchronized (registrations)
        {
            return registrations.containsKey(registrationHandle);
        }
    }

    public List<IPropertyDescription> getRegistrationPropertyDescriptions(List<String> uris)
        throws OperationFailedException
    {
        List<IPropertyDescription> result = new ArrayList<IPropertyDescription>();
        if (uris == null)
            return result;
        for (String uri : uris)
        {
            Properties p = new Properties();
            String path = uri.startsWith("/") ? uri.substring(1) : uri;
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try
            {
                InputStream in = loader == null ? null : loader.getResourceAsStream(path);
                if (in == null)
                    in = getClass().getClassLoader().getResourceAsStream(path);
                if (in == null)
                    throw new OperationFailedException("No registration properties at " + uri);
                try
                {
                    p.load(in);
                }
                finally
                {
                    in.close();
                }
            }
            catch (java.io.IOException e)
            {
                throw new OperationFailedException("Cannot read registration properties " + uri, e);
            }
            String ns = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
            for (String name : p.stringPropertyNames())
            {
                String[] parts = (p.getProperty(name) + "||").split("\\|", -1);
                result.add(new PropertyDescription(name, javaType(parts[0].trim()), empty(parts[1]), empty(parts[2])));
                synchronized (namespaces)
                {
                    namespaces.put(name, ns);
                }
            }
        }
        return result;
    }

    public List<RegistrationPropertyValue> getRegistrationPropertyValues(int consumerKey)
        throws OperationFailedException
    {
        List<RegistrationPropertyValue> result = new ArrayList<RegistrationPropertyValue>();
        synchronized (registrations)
        {
            for (Map.Entry<String, Object> e : get(consumerKey).properties.entrySet())
            {
                Object v = e.getValue() instanceof Calendar ? ((Calendar) e.getValue()).getTime() : e.getValue();
                String ns;
                synchronized (namespaces)
                {
                    ns = namespaces.get(e.getKey());
                }
                result.add(new RegistrationPropertyValue(ns == null ? "" : ns, e.getKey(), v));
            }
        }
        return result;
    }

    /** Sets request attribute {@link #PROFILE_ATTRIBUTE}: user key and categories, consumer and registration properties. */
    public void populateProfile(HttpServletRequest request, HttpServletResponse response, int registrationHandle,
                                IUserContext userContext) throws OperationFailedException
    {
        Map<String, Object> profile = new LinkedHashMap<String, Object>();
        if (userContext != null && !userContext.isNil())
        {
            profile.put("userContextKey", userContext.getUserContextKey());
            profile.put("userCategories", userContext.getUserCategories());
        }
        synchronized (registrations)
        {
            Registration r = registrations.get(registrationHandle);
            if (r != null)
            {
                profile.put("consumerName", r.consumerName);
                profile.put("consumerAgent", r.consumerAgent);
                profile.putAll(r.properties);
            }
        }
        request.setAttribute(PROFILE_ATTRIBUTE, profile);
    }

    private static Registration get(int handle) throws OperationFailedException
    {
        Registration r = registrations.get(handle);
        if (r == null)
            throw new OperationFailedException("Unknown registration " + handle);
        return r;
    }

    @SuppressWarnings("unchecked")
    private static void fill(Registration r, String consumerName, String consumerAgent, Map data)
        throws MissingParametersException
    {
        if (consumerName == null || consumerName.trim().length() == 0)
            throw new MissingParametersException("The consumer name is missing");
        r.consumerName = consumerName;
        r.consumerAgent = consumerAgent;
        r.properties = data == null ? new HashMap<String, Object>() : new HashMap<String, Object>(data);
    }

    private static Class<?> javaType(String type)
    {
        if (type.equals("boolean"))
            return Boolean.class;
        if (type.equals("long") || type.equals("int"))
            return Long.class;
        if (type.equals("double"))
            return Double.class;
        if (type.equals("dateTime"))
            return Calendar.class;
        return String.class;
    }

    private static String empty(String s)
    {
        return s.trim().length() == 0 ? null : s.trim();
    }
}
