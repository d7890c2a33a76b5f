/*
 * Serves the WSRP portlet management operations for a SOAP message that has already been parsed
 * into a request bean. doService reads the local name of the request body element and calls the
 * matching do* method. Most of those methods pass the handles and the wrapped servlet request to a
 * CustomizationServiceAdapter, taking it fresh from its factory on each call. A returned bean is
 * marshalled into a new response body element in the request's namespace, and any Throwable
 * becomes a SOAP fault instead. getPreInvokeFilters picks one of two static filter chains based on
 * the producer configuration.
 */
package com.bea.wsrp.producer.handlers.management;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.bind.IBaseFailure;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.bind.portletManagement.ClonePortletRequest;
import com.bea.wsrp.bind.portletManagement.ClonePortletResponse;
import com.bea.wsrp.bind.portletManagement.DestroyPortletsRequest;
import com.bea.wsrp.bind.portletManagement.DestroyPortletsResponse;
import com.bea.wsrp.bind.portletManagement.ExportPortletsRequest;
import com.bea.wsrp.bind.portletManagement.ExportPortletsResponse;
import com.bea.wsrp.bind.portletManagement.GetPortletDescriptionRequest;
import com.bea.wsrp.bind.portletManagement.GetPortletPropertiesRequest;
import com.bea.wsrp.bind.portletManagement.GetPortletPropertiesResponse;
import com.bea.wsrp.bind.portletManagement.GetPortletPropertyDescriptionRequest;
import com.bea.wsrp.bind.portletManagement.GetPortletPropertyDescriptionResponse;
import com.bea.wsrp.bind.portletManagement.ImportPortletsRequest;
import com.bea.wsrp.bind.portletManagement.ImportPortletsResponse;
import com.bea.wsrp.bind.portletManagement.SetPortletPropertiesRequest;
import com.bea.wsrp.bind.portletManagement.SetPortletPropertiesResponse;
import com.bea.wsrp.faults.AccessDeniedException;
import com.bea.wsrp.faults.InconsistentParametersException;
import com.bea.wsrp.faults.InvalidHandleException;
import com.bea.wsrp.faults.InvalidRegistrationException;
import com.bea.wsrp.faults.MissingParametersException;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.faults.TransportException;
import com.bea.wsrp.model.IMutableRegistrationContext;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.handlers.AbstractServiceHandler;
import com.bea.wsrp.producer.handlers.HandlerFilter;
import com.bea.wsrp.producer.handlers.NoParamServletRequest;
import com.bea.wsrp.producer.handlers.PortletHandleFilter;
import com.bea.wsrp.producer.handlers.ProfileFilter;
import com.bea.wsrp.producer.handlers.RegistrationHandleFilter;
import com.bea.wsrp.producer.handlers.ServiceHandler;
import com.bea.wsrp.producer.handlers.SupportedOperationsFilter;
import com.bea.wsrp.producer.handlers.auth.AuthorizationServiceAdapter;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.producer.loader.PortletRepository;
import com.bea.wsrp.transport.soap.Message;
import com.bea.wsrp.transport.soap.MessageException;
import com.bea.wsrp.transport.soap.SoapPart;
import com.bea.wsrp.util.Constants;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Handler for invoking the operations defined by the WSRP OASIS specification, Portlet Management Service (PMS).
 */
public class PortletManagementServiceHandler extends AbstractServiceHandler
{
    /**
     * Used only in doService, to log the Throwable before it is turned into a fault.
     */
    private static final Debug debug = Debug.getInstance(PortletManagementServiceHandler.class);
    /**
     * Builds the localized fault and failure texts for the access-denied and not-entitled cases.
     */
    private static final ProducerExceptionTextFormatter formatter = ProducerExceptionTextFormatter.getInstance();
    /**
     * Holds both v1 and v2 QNames for the shared operations, because doService dispatches on local
     * name alone and so one branch serves both versions; export and import appear only under V2.
     */
    private static final QName supportedOperations[] = {
            Constants.Operations.getPortletDescription,
            Constants.Operations.clonePortlet,
            Constants.Operations.destroyPortlets,
            Constants.Operations.setPortletProperties,
            Constants.Operations.getPortletProperties,
            Constants.Operations.getPortletPropertyDescription,
            // v2
            Constants.V2.Operations.getPortletDescription,
            Constants.V2.Operations.clonePortlet,
            Constants.V2.Operations.destroyPortlets,
            Constants.V2.Operations.setPortletProperties,
            Constants.V2.Operations.getPortletProperties,            
            Constants.V2.Operations.getPortletPropertyDescription,
            Constants.V2.Operations.exportPortlets,
            Constants.V2.Operations.importPortlets
    };

    /**
     * Chain returned when the producer configuration supports portlet management; it is static, so
     * every handler instance shares these filter objects.
     */
    private static HandlerFilter[] preInvokeFilters = new HandlerFilter[]{
            new SupportedOperationsFilter(supportedOperations),
            new RegistrationHandleFilter(),
            new ProfileFilter(),
            new PortletHandleFilter()
    };

    /**
     * Chain returned when portlet management is not supported; its SupportedOperationsFilter is
     * built without this handler's operation list.
     */
    private static HandlerFilter[] _preInvokeFilters = new HandlerFilter[]{
            new SupportedOperationsFilter()
    };

    /**
     * Returns the shared static array itself; no copy is made here.
     */
    public QName[] getSupportedOperations()
    {
        return supportedOperations;
    }

    /**
     * Nothing to set up, since the handler keeps no per-context state.
     */
    public void init(ServletContext context)
    {
    }

    /**
     * @inheritDoc
     */
    @Override
    public void doService(HttpServletRequest request,
                          HttpServletResponse response,
                          ServletContext servletContext,
                          ServiceHandler.InvocationType invocationType,
                          Message requestMessage,
                          Object parsedRequest,
                          Message responseMessage) throws MessageException
    {

        // Every adapter-bound operation receives this wrapper rather than the raw request; the
        // getPortletDescription path does not use it.
        NoParamServletRequest requestWrapper = new NoParamServletRequest(request);
        // A non-null o after dispatch means a response bean must be marshalled; it stays null for
        // operations that write their own body or write none.
        Object o = null;
        String responseLocalName = null;
        SoapPart soapPart = responseMessage.getSoapPart();
        try
        {
            // lookup the request type and invoke the correct method
            Element bodyContent = requestMessage.getSoapPart().getBodyContentAsElement();
            // Reused as the response namespace, so a v1 request gets a v1 response element and a
            // v2 request a v2 one.
            String bodyNS = bodyContent.getNamespaceURI();
            final String localBodyType = bodyContent.getLocalName();
            // Only local names are compared, and parsedRequest is cast to the bean type for the
            // branch; a mismatched type throws ClassCastException, which the catch below turns
            // into a fault.
            if ("getPortletDescription".equals(localBodyType))
            {
                responseLocalName = null; // the response body is written by doGetPortletDescription itself
                o = null;
                doGetPortletDescription((GetPortletDescriptionRequest) parsedRequest, responseMessage, bodyNS);
            }
            else if ("clonePortlet".equals(localBodyType))
            {
                responseLocalName = "clonePortletResponse";
                o = doClonePortlet(requestWrapper, servletContext, (ClonePortletRequest) parsedRequest);
            }
            else if ("destroyPortlets".equals(localBodyType))
            {
                responseLocalName = "destroyPortletsResponse";
                o = doDestroyPortlets(requestWrapper, servletContext, (DestroyPortletsRequest) parsedRequest);
            }
            else if ("setPortletProperties".equals(localBodyType))
            {
                responseLocalName = "setPortletPropertiesResponse";
                o = doSetPortletProperties(requestWrapper, (SetPortletPropertiesRequest) parsedRequest);
            }
            else if ("getPortletProperties".equals(localBodyType))
            {
                responseLocalName = "getPortletPropertiesResponse";
                o = doGetPortletProperties(requestWrapper, servletContext, (GetPortletPropertiesRequest) parsedRequest);
            }
            else if ("getPortletPropertyDescription".equals(localBodyType))
            {
                responseLocalName = "getPortletPropertyDescriptionResponse";
                o = doGetPortletPropertyDescription(requestWrapper, (GetPortletPropertyDescriptionRequest) parsedRequest);
            }
            //for v2 operations
            else if ("exportPortlets".equals(localBodyType))
            {
                responseLocalName = "exportPortletsResponse";
                o = doExportPortlets(requestWrapper, (ExportPortletsRequest) parsedRequest);
            }
            else if ("importPortlets".equals(localBodyType))
            {
                responseLocalName = "importPortletsResponse";
                o = doImportPortlets(requestWrapper, servletContext, (ImportPortletsRequest) parsedRequest);
            }
            else if ("releaseExport".equals(localBodyType))
            {
                // o stays null and doReleaseExport does nothing, so no body content is written; a
                // local name matching no branch likewise leaves the body empty without a fault.
                responseLocalName = "releaseExport";
                o = null;
                doReleaseExport();
            }

            if (o != null)
            {
                // For example, a clonePortlet request in the V2 namespace yields a
                // clonePortletResponse element in that same namespace, into which the bean writes
                // itself.
                Element responseEl = soapPart.createBodyContent(responseLocalName, bodyNS);
                ((IMarshallable) o).writeTo(responseEl);
            }
        }
        catch (Throwable t)
        {
            // Catching Throwable means runtime errors, adapter failures and null dereferences of
            // missing request parts all become SOAP faults rather than escaping the handler.
            debug.out(t);
            // The fault namespace comes from the request body's QName, matching the WSRP version
            // of the request.
            QName requestType = requestMessage.getSoapPart().getBodyType();
            soapPart.setFault(t.getMessage(), requestType.getNamespaceURI(), t);
        }
    }

    /**
     * Resolves the requested handle, which may be a clone, to its primordial handle through the
     * adapter, finds that portlet's descriptor and writes the description straight into the
     * response body.
     */
    private void doGetPortletDescription(GetPortletDescriptionRequest requestBean,
                                         Message responseMessage,
                                         String namespaceURI) throws TransportException, MessageException
    {
        assert requestBean != null;
        String id = requestBean.getPortletContext().getPortletHandle();
        final IMutableRegistrationContext registrationContext = requestBean.getRegistrationContext();
        // The registration context is optional here and a null handle is passed on, unlike the
        // other operations, which dereference it directly.
        String registrationHandle = registrationContext == null ? null : registrationContext.getRegistrationHandle();
        CustomizationServiceAdapter adapter = CustomizationServiceAdapter.Factory.getAdapter();
        String portletHandle = adapter.getPrimordialPortletHandle(id, registrationHandle);
        PortletDescriptor portletDescriptor = PortletRepository.getInstance().find(portletHandle);
        // A handle with no descriptor in the repository is reported as access denied, naming the
        // primordial handle.
        if (portletDescriptor == null)
        {
            throw new AccessDeniedException(formatter.accessDenied("portlet", portletHandle));
        }

        Element portletDescriptionResponse = responseMessage.getSoapPart().createBodyContent
                ("getPortletDescriptionResponse", namespaceURI);
        // The originally requested id is written, not the primordial handle, so the response
        // refers to the handle the consumer asked about.
        portletDescriptor.writeTo(portletDescriptionResponse, "portletDescription", id);
    }

    /**
     * Returns the handle the adapter assigns to the new clone; servletContext is not used, and a
     * missing registration context fails with a NullPointerException that doService reports as a
     * fault.
     */
    public ClonePortletResponse doClonePortlet(HttpServletRequest request,
                                               ServletContext servletContext,
                                               ClonePortletRequest clonePortlet) throws IOException
    {

        String origHandle = clonePortlet.getPortletContext().getPortletHandle();
        CustomizationServiceAdapter adapter = CustomizationServiceAdapter.Factory.getAdapter();
        String cloneHandle = adapter.clonePortlet(origHandle, clonePortlet.getRegistrationContext().
                getRegistrationHandle(),
                request);
        ClonePortletResponse clonePortletResponse = new ClonePortletResponse();
        clonePortletResponse.setPortletHandle(cloneHandle);
        return clonePortletResponse;
    }

    /**
     * Works in two stages: first authorization splits the handles, then each allowed handle is
     * destroyed on its own, and per-handle faults are recorded as failures so one bad handle does
     * not stop the rest. Exceptions outside the five caught types propagate and fault the whole
     * operation.
     */
    public DestroyPortletsResponse doDestroyPortlets(HttpServletRequest request,
                                                     ServletContext servletContext,
                                                     DestroyPortletsRequest destroyPortlets)
            throws TransportException
    {
        Set<String> portletHandles = destroyPortlets.getHandles();
        DestroyPortletsResponse destroyPortletsResponse = new DestroyPortletsResponse();

        // filter out the non-deletable portlets
        AuthorizationServiceAdapter authAdapter = AuthorizationServiceAdapter.Factory.getAdapter();
        // The result has two rows: row 0 holds the handles that may be deleted and row 1 those
        // that may not. For example, with {a,b,c} and a result of [[a,c],[b]], b gets a
        // not-entitled failure and only a and c are destroyed.
        String[][] portlets = authAdapter.destroyPortlets(request, portletHandles.toArray(new String[portletHandles.size()]));
        for (int i = 0; i < portlets[1].length; i++)
        {
            // Each refused handle gets the same not-entitled text with the AccessDenied code.
            destroyPortletsResponse.addFailure(portlets[1][i], formatter.notEntitled(), IBaseFailure.ErrorCode.AccessDenied);
        }

        CustomizationServiceAdapter adapter = CustomizationServiceAdapter.Factory.getAdapter();
        // delete the portlets
        for (String deletablePortlet : portlets[0])
        {
            try
            {
                // The registration context is re-read for every handle; if it is absent, the first
                // allowed handle throws and the whole request faults.
                adapter.destroyPortlet(deletablePortlet, destroyPortlets.getRegistrationContext()
                        .getRegistrationHandle(), request);
            }
            catch (com.bea.wsrp.faults.AccessDeniedException ade)
            {
                // Each caught fault type maps to the matching failure code, keeping the
                // exception's own message as the reason.
                destroyPortletsResponse.addFailure(deletablePortlet, ade.getMessage(), IBaseFailure.ErrorCode.AccessDenied);
            }
            catch (InvalidHandleException ihe)
            {
                destroyPortletsResponse.addFailure(deletablePortlet, ihe.getMessage(), IBaseFailure.ErrorCode.InvalidHandle);
            }
            catch (InconsistentParametersException ipe)
            {
                destroyPortletsResponse.addFailure(deletablePortlet, ipe.getMessage(), IBaseFailure.ErrorCode.InconsistentParameters);
            }
            catch (InvalidRegistrationException ire)
            {
                destroyPortletsResponse.addFailure(deletablePortlet, ire.getMessage(), IBaseFailure.ErrorCode.InvalidRegistration);
            }
            catch (MissingParametersException mpe)
            {
                destroyPortletsResponse.addFailure(deletablePortlet, mpe.getMessage(), IBaseFailure.ErrorCode.MissingParameters);
            }
        }

        return destroyPortletsResponse;
    }

    /**
     * Forwards new values, names to reset and optional successor handles to the adapter, and
     * returns its response unchanged.
     */
    private SetPortletPropertiesResponse doSetPortletProperties(HttpServletRequest request,
                                                                SetPortletPropertiesRequest setPortletProperties)
            throws TransportException
    {

        String portletHandle = setPortletProperties.getPortletContext().getPortletHandle();
        String registrationHandle = setPortletProperties.getRegistrationContext().getRegistrationHandle();
        Map<String, List<String>> propertyList = setPortletProperties.getProperties();
        List<String> successorHandles = null;

        // see if successorHandles are present
        String extensionName = setPortletProperties.getPortletContext().getExtensionName();
        // Successor handles are taken only when the extension name is exactly
        // "successorPortletHandles"; with any other extension, or none, null is passed.
        if (extensionName != null && extensionName.equals("successorPortletHandles"))
            successorHandles = setPortletProperties.getPortletContext().getExtensionValues();

        CustomizationServiceAdapter adapter = CustomizationServiceAdapter.Factory.getAdapter();
        List<String> resetProperties = setPortletProperties.getResetProperties();
        return adapter.setPortletProperties(portletHandle, registrationHandle,
                propertyList, resetProperties, request, successorHandles);
    }

    /**
     * Converts the requested property names to an array and returns the adapter's response as is;
     * servletContext is not used.
     */
    public GetPortletPropertiesResponse doGetPortletProperties(HttpServletRequest request,
                                                               ServletContext servletContext,
                                                               GetPortletPropertiesRequest getPortletProperties)
            throws IOException
    {

        String portletHandle = getPortletProperties.getPortletContext().getPortletHandle();
        String registrationHandle = getPortletProperties.getRegistrationContext().getRegistrationHandle();
        List<String> list = getPortletProperties.getNames();
        String[] names = list.toArray(new String[list.size()]);
        CustomizationServiceAdapter adapter = CustomizationServiceAdapter.Factory.getAdapter();

        return adapter.getPortletProperties(portletHandle, names, registrationHandle, request);
    }

    /**
     * Delegates a getPortletPropertyDescription request to the customization service adapter.
     */
    private GetPortletPropertyDescriptionResponse doGetPortletPropertyDescription(HttpServletRequest request,
                                                                                  GetPortletPropertyDescriptionRequest getPortletPropertyDescription)
            throws TransportException
    {
        // Both handles are read directly, so a request without a portlet or registration context
        // faults via a NullPointerException.
        String portletHandle = getPortletPropertyDescription.getPortletContext().getPortletHandle();
        String registrationHandle = getPortletPropertyDescription.getRegistrationContext().getRegistrationHandle();
        CustomizationServiceAdapter adapter = CustomizationServiceAdapter.Factory.getAdapter();
        return adapter.getPortletPropertyDescription(portletHandle, registrationHandle, request);

    }

    /**
     * The whole request bean goes to the adapter, which works out the handles and options itself.
     */
    private ExportPortletsResponse doExportPortlets(HttpServletRequest request,
                                                    ExportPortletsRequest exportPortlets)
            throws AccessDeniedException, OperationFailedException, UnsupportedOperationException

    {
        CustomizationServiceAdapter adapter = CustomizationServiceAdapter.Factory.getAdapter();
        return adapter.exportPortlets(exportPortlets, request);
    }

    /**
     * Unlike export, import also receives the servlet context from the adapter call site.
     */
    private ImportPortletsResponse doImportPortlets(HttpServletRequest request,
                                                    ServletContext servletContext,
                                                    ImportPortletsRequest importPortlets)
            throws TransportException, UnsupportedOperationException

    {
        CustomizationServiceAdapter adapter = CustomizationServiceAdapter.Factory.getAdapter();
        return adapter.importPortlets(importPortlets, request, servletContext);
    }

    /**
     * Does nothing, so a releaseExport request produces an empty response body.
     */
    private void doReleaseExport()
    {
    }

    /**
     * @inheritDoc
     */
    @Override
    public HandlerFilter[] getPreInvokeFilters(ServletContext servletContext)
    {
        // The configuration is read on every call, so the chain returned follows the current
        // setting for this servlet context.
        if (ProducerConfig.getInstance(servletContext).getSupportsPortletManagement())
        {
            return preInvokeFilters;
        }
        else
        {
            return _preInvokeFilters;
        }
    }

}
