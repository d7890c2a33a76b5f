/*
 * Provides the fallback customization behavior: only getPrimordialPortletHandle does real work,
 * checking a handle against the shared PortletRepository, while every other operation throws
 * UnsupportedOperationException. The messages come from one shared ProducerExceptionTextFormatter.
 * WSRP operations use unsupportedOperation with an operation-name constant, plain methods use
 * unsupportedMethod with the method name, and the two association methods use dedicated messages
 * that include both handles. None of the declared checked exceptions is ever thrown, so callers
 * that only catch those will see the unchecked exception propagate.
 */
package com.bea.wsrp.producer.handlers.management;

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
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.producer.loader.PortletRepository;
import com.bea.wsrp.util.Constants;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class DefaultCustomizationServiceAdapter implements CustomizationServiceAdapter {
    /**
     * Static and shared by all instances; it is only used to build exception messages.
     */
    private static final ProducerExceptionTextFormatter formatter = new ProducerExceptionTextFormatter();

    /**
     * Protected rather than public, so code outside this package can only create it from a
     * subclass, while the Factory in this package can call it directly.
     */
    protected DefaultCustomizationServiceAdapter() {
    }

    /**
     * Treats every handle the repository knows as its own primordial handle: a key with a
     * descriptor comes back unchanged, and any other key yields null. The registration handle is
     * not consulted, so the answer is the same for every consumer.
     */
    public String getPrimordialPortletHandle(String key, String registrationHandle)
    {
        // if we can find a corresponding portletDescriptor, then the primordial handle
        // is this handle - otherwise, we don't recognize this handle
        PortletDescriptor portletDescriptor = PortletRepository.getInstance().find(key);
        if(portletDescriptor == null)
        {
            return null;
        }
        else
        {
            return key;
        }
    }

    public String clonePortlet(String origHandle, String registrationHandle, HttpServletRequest httpRequest)
        throws TransportException
    {
        // Throws before reading any argument, so even null handles produce this same exception.
        throw new UnsupportedOperationException(
            formatter.unsupportedOperation(Constants.Operations.clonePortlet));
    }

    public void destroyPortlet(String portletHandle, String registrationHandle, HttpServletRequest httpRequest)
        throws TransportException
    {
        // The message names the plural destroyPortlets operation, even though this method takes a
        // single handle.
        throw new UnsupportedOperationException(
            formatter.unsupportedOperation(Constants.Operations.destroyPortlets));
    }

    public GetPortletPropertiesResponse getPortletProperties(String portletHandle, String[] names,
                                                             String registrationHandle,
                                                             HttpServletRequest httpRequest)
        throws TransportException
    {
        // The names array is never read; the exception is the same whatever names holds, including
        // null.
        throw new UnsupportedOperationException(
            formatter.unsupportedOperation(Constants.Operations.getPortletProperties));
    }

    public Map getPortletPreferences(String portletHandle, String registrationHandle, HttpServletRequest httpRequest)
        throws InvalidHandleException, OperationFailedException, AccessDeniedException
    {
        // Uses unsupportedMethod with the literal method name, unlike the operation methods, which
        // pass a Constants.Operations value.
        throw new UnsupportedOperationException(formatter.unsupportedMethod("getPortletPreferences"));
    }

    public int getPortletInstanceId(String portletHandle, String registrationHandle, HttpServletRequest httpRequest)
        throws InvalidHandleException, OperationFailedException, AccessDeniedException
    {
        throw new UnsupportedOperationException(formatter.unsupportedMethod("getPortletInstanceId"));
    }

    /**
     * @param portletHandle       The handle of the portlet being modified.
     * @param registrationHandle  The registrationHandle of the consumer
     * @param properties          A Map from String to a List of Strings, the names and values of
     *                            the properties being modified.
     * @param resetProps          The list of property names that should be reset
     * @param httpRequest         The ServletRequest.
     * @param successorHandles    The successor handles.
     * @return Never returns; this operation is not supported.
     * @throws TransportException If the method fails.
     */
    public SetPortletPropertiesResponse setPortletProperties(String portletHandle, String registrationHandle,
                                                             Map<String, List<String>> properties,
                                                             List<String> resetProps,
                                                             HttpServletRequest httpRequest,
                                                             List<String> successorHandles)
        throws TransportException
    {
        // Neither properties, resetProps nor successorHandles is read or changed before the throw.
        throw new UnsupportedOperationException(
            formatter.unsupportedOperation(Constants.Operations.setPortletProperties));
    }

    public int storePreferences(int instanceId, String webappName, Map preferences) throws OperationFailedException
    {
        // The preferences map is left as given; nothing is stored.
        throw new UnsupportedOperationException(formatter.unsupportedMethod("storePreferences"));
    }

    public GetPortletPropertyDescriptionResponse getPortletPropertyDescription(String portletHandle,
                                                                               String registrationHandle,
                                                                               HttpServletRequest httpRequest)
        throws TransportException
    {
        throw new UnsupportedOperationException(
            formatter.unsupportedOperation(Constants.Operations.getPortletPropertyDescription));
    }

    public void associatePortletToConsumer(String registrationHandle, String portletHandle,
                                           HttpServletRequest httpRequest)
        throws OperationFailedException, AccessDeniedException
    {
        // The message is built from both handles, so a null handle is passed straight to the
        // formatter.
        throw new UnsupportedOperationException(formatter.associatePortletToConsumerError(registrationHandle, portletHandle));
    }

    public boolean isPortletAssociated(String registrationHandle, String portletHandle)
            throws TransportException 
    {
        // Throws instead of answering false, so callers cannot read an unsupported adapter as an
        // unassociated portlet.
        throw new UnsupportedOperationException(formatter.isPortletAssociatedError(registrationHandle, portletHandle));
    }

    public ExportPortletsResponse exportPortlets(ExportPortletsRequest exportPortlets,
                                                 HttpServletRequest httpRequest)
            throws AccessDeniedException, UnsupportedOperationException, OperationFailedException {
        // Export and import take their names from Constants.V2.Operations, unlike the other
        // operations, which use Constants.Operations.
        throw new UnsupportedOperationException(formatter.unsupportedOperation(Constants.V2.Operations.exportPortlets));
    }

    /**
     * UnsupportedOperationException is listed in the throws clause though it is unchecked, so the
     * compiler does not require callers to handle it.
     */
    public ImportPortletsResponse importPortlets(ImportPortletsRequest importPortlets,
                                                 HttpServletRequest httpRequest, ServletContext servletContext)
            throws UnsupportedOperationException, TransportException
    {
        // The import request is not read.
        throw new UnsupportedOperationException(formatter.unsupportedOperation(Constants.V2.Operations.importPortlets));
    }
}
