/*
 * Declares the operations the producer uses to clone and destroy portlets, read and change their
 * properties and preferences, associate portlets with consumers, and export or import portlets. A
 * nested Factory picks one shared implementation. On first use the Factory tries to load a portal
 * implementation by class name through reflection. If that class cannot be found, instantiated or
 * accessed, it falls back to DefaultCustomizationServiceAdapter. The chosen adapter is cached in a
 * static field and returned to all later callers.
 */
package com.bea.wsrp.producer.handlers.management;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.bind.portletManagement.ExportPortletsRequest;
import com.bea.wsrp.bind.portletManagement.ExportPortletsResponse;
import com.bea.wsrp.bind.portletManagement.GetPortletPropertiesResponse;
import com.bea.wsrp.bind.portletManagement.GetPortletPropertyDescriptionResponse;
import com.bea.wsrp.bind.portletManagement.ImportPortletsRequest;
import com.bea.wsrp.bind.portletManagement.ImportPortletsResponse;
import com.bea.wsrp.bind.portletManagement.SetPortletPropertiesResponse;
import com.bea.wsrp.faults.AccessDeniedException;
import com.bea.wsrp.faults.InvalidHandleException;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.faults.TransportException;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public interface CustomizationServiceAdapter
{
    String getPrimordialPortletHandle(String key, String registrationHandle);

    String clonePortlet(String origHandle, String registrationHandle, HttpServletRequest httpRequest)
        throws TransportException;

    void destroyPortlet(String portletHandle, String registrationHandle, HttpServletRequest httpRequest)
        throws TransportException;

    GetPortletPropertiesResponse getPortletProperties(String portletHandle, String[] names, String registrationHandle,
                                                      HttpServletRequest httpRequest)
        throws TransportException;

    Map getPortletPreferences(String portletHandle, String registrationHandle, HttpServletRequest httpRequest)
        throws InvalidHandleException, OperationFailedException, AccessDeniedException;

    int getPortletInstanceId(String portletHandle, String registrationHandle, HttpServletRequest httpRequest)
        throws InvalidHandleException, OperationFailedException, AccessDeniedException;

    SetPortletPropertiesResponse setPortletProperties(String portletHandle, String registrationHandle,
                                                      Map<String, List<String>> properties, List<String> resetProps,
                                                      HttpServletRequest httpRequest, List<String> successorHandles)
        throws TransportException;

    int storePreferences(int instanceId, String webappName, Map preferences)
        throws OperationFailedException;

    GetPortletPropertyDescriptionResponse getPortletPropertyDescription(String portletHandle, String registrationHandle,
                                                                        HttpServletRequest httpRequest)
        throws TransportException;

    void associatePortletToConsumer(String registrationHandle, String portletHandle, HttpServletRequest httpRequest)
        throws OperationFailedException, AccessDeniedException;

    boolean isPortletAssociated(String registrationHandle, String portletHandle)
            throws TransportException;

    ExportPortletsResponse exportPortlets(ExportPortletsRequest exportPortlets,
            HttpServletRequest httpRequest) throws AccessDeniedException,
            UnsupportedOperationException, OperationFailedException;

    ImportPortletsResponse importPortlets(ImportPortletsRequest importPortlets,
            HttpServletRequest httpRequest, ServletContext servletContext) throws UnsupportedOperationException, TransportException;

    /**
     * Nested in the interface, so it is implicitly public and static; the private constructor
     * keeps it from being instantiated, and all access goes through getAdapter.
     */
    static class Factory{
        private static final Debug debug = Debug.getInstance(CustomizationServiceAdapter.class);

        /**
         * Created when Factory is initialized, even if the reflective load later succeeds and this
         * instance is never handed out.
         */
        private static final CustomizationServiceAdapter defaultAdapter =
            new DefaultCustomizationServiceAdapter();

        private static final String PORTAL_CUSTOMIZATION_ADAPTER_CLASS =
            "com.bea.wsrp.producer.adapter.customization.PortalCustomizationServiceAdapter";

        /**
         * Null until the first successful getAdapter call; after that it is never reset, so the
         * choice holds for the life of the class.
         */
        private static CustomizationServiceAdapter instance;

        private Factory() {
        }

        /**
         * Synchronized so that concurrent first calls cannot both run the reflective load and
         * install different instances.
         */
        public static final synchronized CustomizationServiceAdapter getAdapter()
        {
            if(instance == null)
            {
                // Starts from the fallback so that any of the three caught failures leaves adapter
                // pointing at the default.
                CustomizationServiceAdapter adapter = defaultAdapter;
                try
                {
                    Class clazz = Class.forName(PORTAL_CUSTOMIZATION_ADAPTER_CLASS);
                    // newInstance needs an accessible no-argument constructor; a missing one ends
                    // in InstantiationException and a non-public one in IllegalAccessException,
                    // and in both cases the default is used.
                    adapter = (CustomizationServiceAdapter)clazz.newInstance();
                }
                catch (ClassNotFoundException cnfe)
                {
                    // Failures are only written out when debug output is on; otherwise the
                    // fallback happens silently.
                    if(debug.ON)
                    {
                        debug.out(cnfe);
                    }
                }
                catch (InstantiationException ie)
                {
                    if(debug.ON)
                    {
                        debug.out(ie);
                    }
                }
                catch (IllegalAccessException iae)
                {
                    if(debug.ON)
                    {
                        debug.out(iae);
                    }
                }

                // Other throwables, such as a ClassCastException from the cast above, are not
                // caught here, so they reach the caller and leave instance null for the next call
                // to retry.
                instance = adapter;
            }

            return instance;
        }
    }
}
