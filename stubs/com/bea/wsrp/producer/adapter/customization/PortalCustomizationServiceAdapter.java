// Stand-in for the portal's portlet customization plug-in (host code, not part of this project).
package com.bea.wsrp.producer.adapter.customization;

import com.bea.wsrp.bind.IBaseFailure;
import com.bea.wsrp.bind.PropertyDescription;
import com.bea.wsrp.bind.portletManagement.ExportPortletsRequest;
import com.bea.wsrp.bind.portletManagement.ExportPortletsResponse;
import com.bea.wsrp.bind.portletManagement.GetPortletPropertiesResponse;
import com.bea.wsrp.bind.portletManagement.GetPortletPropertyDescriptionResponse;
import com.bea.wsrp.bind.portletManagement.ImportPortletsRequest;
import com.bea.wsrp.bind.portletManagement.ImportPortletsResponse;
import com.bea.wsrp.bind.portletManagement.SetPortletPropertiesResponse;
import com.bea.wsrp.bind.property.StringProperty;
import com.bea.wsrp.faults.AccessDeniedException;
import com.bea.wsrp.faults.InconsistentParametersException;
import com.bea.wsrp.faults.InvalidHandleException;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.faults.TransportException;
import com.bea.wsrp.model.IPortletContext;
import com.bea.wsrp.producer.handlers.management.CustomizationServiceAdapter;
import com.bea.wsrp.producer.loader.PortletRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Keeps portlet clones, their properties and the portlets each consumer registration may use, in
 * memory. A clone's handle is its producer-offered portlet's handle plus ".c" and a number; the
 * properties of producer-offered portlets cannot be set. Exported data: the producer-offered
 * handle, then name and value of each property value (UTF strings).
 */
public class PortalCustomizationServiceAdapter implements CustomizationServiceAdapter
{
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final Map<String, Clone> clones = new HashMap<String, Clone>();
    private static final Map<String, Set<String>> associations = new HashMap<String, Set<String>>();

    /** A consumer-configured portlet. */
    private static final class Clone
    {
        final int id = nextId.getAndIncrement();
        final String primordial;
        final String registrationHandle;
        final Map<String, List<String>> properties = new LinkedHashMap<String, List<String>>();

        Clone(String primordial, String registrationHandle)
        {
            this.primordial = primordial;
            this.registrationHandle = registrationHandle;
        }
    }

    public String getPrimordialPortletHandle(String key, String registrationHandle)
    {
        if (key == null)
            return null;
        if (PortletRepository.getInstance().find(key) != null)
            return key;
        synchronized (clones)
        {
            Clone c = clones.get(key);
            return c == null ? null : c.primordial;
        }
    }

    public String clonePortlet(String origHandle, String registrationHandle, HttpServletRequest httpRequest)
        throws TransportException
    {
        String primordial = getPrimordialPortletHandle(origHandle, registrationHandle);
        if (primordial == null)
            throw new InvalidHandleException("Unknown portlet " + origHandle);
        synchronized (clones)
        {
            Clone c = new Clone(primordial, registrationHandle);
            Clone orig = clones.get(origHandle);
            if (orig != null)
                copy(orig.properties, c.properties);
            String handle = primordial + ".c" + c.id;
            clones.put(handle, c);
            associate(registrationHandle, handle);
            return handle;
        }
    }

    public void destroyPortlet(String portletHandle, String registrationHandle, HttpServletRequest httpRequest)
        throws TransportException
    {
        synchronized (clones)
        {
            Clone c = clones.get(portletHandle);
            if (c == null)
                throw new InvalidHandleException("Not a consumer-configured portlet: " + portletHandle);
            if (registrationHandle != null && c.registrationHandle != null && !registrationHandle.equals(c.registrationHandle))
                throw new AccessDeniedException("Portlet " + portletHandle + " belongs to another registration");
            clones.remove(portletHandle);
            for (Set<String> handles : associations.values())
                handles.remove(portletHandle);
        }
    }

    public GetPortletPropertiesResponse getPortletProperties(String portletHandle, String[] names,
                                                             String registrationHandle, HttpServletRequest httpRequest)
        throws TransportException
    {
        GetPortletPropertiesResponse response = new GetPortletPropertiesResponse();
        List<String> wanted = names == null || names.length == 0 ? null : Arrays.asList(names);
        for (Map.Entry<String, List<String>> e : properties(portletHandle).entrySet())
            if (wanted == null || wanted.contains(e.getKey()))
                for (String value : e.getValue())
                    response.addProperty(new StringProperty(e.getKey(), value));
        return response;
    }

    public Map getPortletPreferences(String portletHandle, String registrationHandle, HttpServletRequest httpRequest)
        throws InvalidHandleException, OperationFailedException, AccessDeniedException
    {
        return properties(portletHandle);
    }

    /** The clone's number, or 0 for a producer-offered portlet. */
    public int getPortletInstanceId(String portletHandle, String registrationHandle, HttpServletRequest httpRequest)
        throws InvalidHandleException, OperationFailedException, AccessDeniedException
    {
        synchronized (clones)
        {
            Clone c = clones.get(portletHandle);
            if (c != null)
                return c.id;
        }
        if (PortletRepository.getInstance().find(portletHandle) == null)
            throw new InvalidHandleException("Unknown portlet " + portletHandle);
        return 0;
    }

    public SetPortletPropertiesResponse setPortletProperties(String portletHandle, String registrationHandle,
                                                             Map<String, List<String>> properties,
                                                             List<String> resetProps, HttpServletRequest httpRequest,
                                                             List<String> successorHandles)
        throws TransportException
    {
        List<String> handles = new ArrayList<String>();
        handles.add(portletHandle);
        if (successorHandles != null)
            handles.addAll(successorHandles);
        synchronized (clones)
        {
            for (String handle : handles)
            {
                Clone c = clones.get(handle);
                if (c == null)
                    throw new InconsistentParametersException("Properties of portlet " + handle + " cannot be set; clone it first");
                if (resetProps != null)
                    for (String name : resetProps)
                        c.properties.remove(name);
                if (properties != null)
                    copy(properties, c.properties);
            }
        }
        return new SetPortletPropertiesResponse(portletHandle);
    }

    /** Replaces a clone's properties by the preferences (name to a value or a List of values). */
    public int storePreferences(int instanceId, String webappName, Map preferences) throws OperationFailedException
    {
        synchronized (clones)
        {
            for (Clone c : clones.values())
            {
                if (c.id != instanceId)
                    continue;
                c.properties.clear();
                for (Object o : preferences.entrySet())
                {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                    List<String> values = new ArrayList<String>();
                    for (Object v : e.getValue() instanceof List ? (List<?>) e.getValue() : Arrays.asList(e.getValue()))
                        values.add(String.valueOf(v));
                    c.properties.put(String.valueOf(e.getKey()), values);
                }
                return instanceId;
            }
        }
        throw new OperationFailedException("No portlet instance " + instanceId);
    }

    public GetPortletPropertyDescriptionResponse getPortletPropertyDescription(String portletHandle,
                                                                               String registrationHandle,
                                                                               HttpServletRequest httpRequest)
        throws TransportException
    {
        GetPortletPropertyDescriptionResponse response = new GetPortletPropertyDescriptionResponse();
        for (String name : properties(portletHandle).keySet())
            response.addPropertyDescription(new PropertyDescription(name, String.class, null, null));
        return response;
    }

    public void associatePortletToConsumer(String registrationHandle, String portletHandle,
                                           HttpServletRequest httpRequest)
        throws OperationFailedException, AccessDeniedException
    {
        synchronized (clones)
        {
            associate(registrationHandle, portletHandle);
        }
    }

    public boolean isPortletAssociated(String registrationHandle, String portletHandle) throws TransportException
    {
        synchronized (clones)
        {
            Set<String> handles = associations.get(registrationHandle);
            return handles != null && handles.contains(portletHandle);
        }
    }

    public ExportPortletsResponse exportPortlets(ExportPortletsRequest exportPortlets, HttpServletRequest httpRequest)
        throws AccessDeniedException, UnsupportedOperationException, OperationFailedException
    {
        ExportPortletsResponse response = new ExportPortletsResponse();
        String registration = exportPortlets.getRegistrationContext() == null ? null
            : exportPortlets.getRegistrationContext().getRegistrationHandle();
        response.setExportContext(String.valueOf(registration).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        for (IPortletContext context : exportPortlets.getPortletContexts())
        {
            String handle = context.getPortletHandle();
            String primordial = getPrimordialPortletHandle(handle, registration);
            if (primordial == null)
            {
                response.addFailure(handle, "Unknown portlet", IBaseFailure.ErrorCode.InvalidHandle);
                continue;
            }
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(primordial);
                for (Map.Entry<String, List<String>> e : properties(handle).entrySet())
                    for (String v : e.getValue())
                    {
                        out.writeUTF(e.getKey());
                        out.writeUTF(v);
                    }
                response.addExportedPortlet(handle, bytes.toByteArray());
            }
            catch (IOException e)
            {
                response.addFailure(handle, e.getMessage(), IBaseFailure.ErrorCode.OperationFailed);
            }
        }
        return response;
    }

    public ImportPortletsResponse importPortlets(ImportPortletsRequest importPortlets, HttpServletRequest httpRequest,
                                                 ServletContext servletContext)
        throws UnsupportedOperationException, TransportException
    {
        ImportPortletsResponse response = new ImportPortletsResponse();
        String registration = importPortlets.getRegistrationContext() == null ? null
            : importPortlets.getRegistrationContext().getRegistrationHandle();
        for (Map.Entry<String, byte[]> entry : importPortlets.getImportPortlets().entrySet())
        {
            try
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry.getValue()));
                String primordial = in.readUTF();
                if (PortletRepository.getInstance().find(primordial) == null)
                {
                    response.addFailure(entry.getKey(), "Unknown portlet " + primordial, IBaseFailure.ErrorCode.InvalidHandle);
                    continue;
                }
                Map<String, List<String>> props = new LinkedHashMap<String, List<String>>();
                while (in.available() > 0)
                {
                    String name = in.readUTF();
                    if (!props.containsKey(name))
                        props.put(name, new ArrayList<String>());
                    props.get(name).add(in.readUTF());
                }
                String handle = clonePortlet(primordial, registration, httpRequest);
                synchronized (clones)
                {
                    copy(props, clones.get(handle).properties);
                }
                response.addImportedPortlet(entry.getKey(), handle, null);
            }
            catch (IOException e)
            {
                response.addFailure(entry.getKey(), "Bad import data: " + e.getMessage(), IBaseFailure.ErrorCode.OperationFailed);
            }
        }
        return response;
    }

    /** A copy of a portlet's properties: a clone's, or none for a producer-offered portlet. */
    private Map<String, List<String>> properties(String portletHandle) throws InvalidHandleException
    {
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
        synchronized (clones)
        {
            Clone c = clones.get(portletHandle);
            if (c != null)
            {
                copy(c.properties, result);
                return result;
            }
        }
        if (PortletRepository.getInstance().find(portletHandle) == null)
            throw new InvalidHandleException("Unknown portlet " + portletHandle);
        return result;
    }

    private static void copy(Map<String, List<String>> from, Map<String, List<String>> to)
    {
        for (Map.Entry<String, List<String>> e : from.entrySet())
            to.put(e.getKey(), new ArrayList<String>(e.getValue()));
    }

    private static void associate(String registrationHandle, String portletHandle)
    {
        if (registrationHandle == null)
            return;
        Set<String> handles = associations.get(registrationHandle);
        if (handles == null)
            associations.put(registrationHandle, handles = new HashSet<String>());
        handles.add(portletHandle);
    }
}
