/*
 * Builds the SOAP response for a WSRP getServiceDescription request, for both V1 and V2 message
 * namespaces. doService reads the request body and the parsed request, then writes the response in
 * a fixed order. It writes registration requirements, offered portlets, custom profile items,
 * window states and modes, the cookie protocol, registration properties, locales, V2 options and
 * page and book extensions. The portlet list is narrowed twice, first by the consumer's requested
 * handles and then by the authorization adapter. The producer's complex mode and the request
 * version decide which optional sections appear.
 */
package com.bea.wsrp.producer.handlers.metadata;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.bind.property.BooleanProperty;
import com.bea.wsrp.bind.property.DateTimeProperty;
import com.bea.wsrp.bind.property.DoubleProperty;
import com.bea.wsrp.bind.property.LongProperty;
import com.bea.wsrp.bind.property.PropertyWrapperImpl;
import com.bea.wsrp.bind.property.StringProperty;
import com.bea.wsrp.bind.serviceDescription.GetServiceDescriptionRequest;
import com.bea.wsrp.model.IExtensibleMutableRegistrationContext;
import com.bea.wsrp.model.IMutableRegistrationContext;
import com.bea.wsrp.model.IPropertyDescription;
import com.bea.wsrp.model.IServiceDescription;
import com.bea.wsrp.model.property.IPropertyWrapper;
import com.bea.wsrp.producer.RegistrationPropertyValue;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.handlers.AbstractServiceHandler;
import com.bea.wsrp.producer.handlers.HandlerFilter;
import com.bea.wsrp.producer.handlers.ProfileFilter;
import com.bea.wsrp.producer.handlers.ServiceHandler;
import com.bea.wsrp.producer.handlers.SupportedOperationsFilter;
import com.bea.wsrp.producer.handlers.auth.AuthorizationServiceAdapter;
import com.bea.wsrp.producer.handlers.registration.ConsumerRegistrationServiceAdapter;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.producer.loader.BookRepository;
import com.bea.wsrp.producer.loader.Bootstrap;
import com.bea.wsrp.producer.loader.PageRepository;
import com.bea.wsrp.producer.loader.PortletRepository;
import com.bea.wsrp.transport.soap.Message;
import com.bea.wsrp.transport.soap.MessageException;
import com.bea.wsrp.types.CookieProtocol;
import com.bea.wsrp.util.Constants;
import com.bea.wsrp.util.DomUtils;
import com.bea.wsrp.util.P3PUtils;
import com.bea.wsrp.util.ServerAdapter;
import com.bea.wsrp.util.XmlUtils;
import com.bea.wsrp.wlp.extensions.BookDescriptionDocument;
import com.bea.wsrp.wlp.extensions.PageDescriptionDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServiceDescriptionServiceHandler extends AbstractServiceHandler
{
    private static final Debug debug = Debug.getInstance(ServiceDescriptionServiceHandler.class);
    private static final ProducerExceptionTextFormatter formatter = ProducerExceptionTextFormatter.getInstance();

    /**
     * Holds the V1 and V2 getServiceDescription operation names; the same array feeds the
     * SupportedOperationsFilter and is returned by getSupportedOperations.
     */
    private static final QName[] supportedOperations = new QName[]{Constants.Operations.getServiceDescription, Constants.V2.Operations.getServiceDescription};
    /**
     * The same static array is returned to every caller; the supported-operations check comes
     * before the ProfileFilter.
     */
    private static HandlerFilter[] preInvokeFilters = new HandlerFilter[]{new SupportedOperationsFilter(supportedOperations), new ProfileFilter()};
    /**
     * No post-invoke filtering is done, so an empty array is returned rather than null.
     */
    private static HandlerFilter[] postInvokeFilters = new HandlerFilter[0];

    public QName[] getSupportedOperations()
    {
        return supportedOperations;
    }

    /**
     * Runs Bootstrap.bootstrap with the servlet context when the handler is initialized, rather
     * than on each request.
     */
    public void init(ServletContext context) throws ServletException
    {
        Bootstrap.bootstrap(context);
    }

    /**
     * Writes into responseMessage in place rather than returning a value; a failure mid-way sets a
     * SOAP fault and returns, leaving later sections unwritten.
     */
    @Override
    public void doService(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, ServiceHandler.InvocationType invocationType, Message requestMessage, Object parsedObject, Message responseMessage) throws MessageException
    {
        ProducerConfig producerConfig = ProducerConfig.getInstance(servletContext);

        List<Element> resourceList = new ArrayList<>();

        // The response root reuses the request body's namespace, so a V1 request gets a
        // V1-namespaced response and a V2 request a V2 one.
        Element requestBody = requestMessage.getSoapPart().getBodyContentAsElement();
        String namespaceURI = requestBody.getNamespaceURI();
        // isV1 gates the custom user profile section (V1 only) and the supportedOptions and
        // mayReturnRegistrationState elements (V2 only).
        boolean isV1 = DomUtils.isV1(requestBody);

        // The assertion only runs with assertions enabled; otherwise a wrong type fails at the
        // cast below with ClassCastException.
        assert parsedObject instanceof GetServiceDescriptionRequest;
        GetServiceDescriptionRequest serviceDescriptionRequest = (GetServiceDescriptionRequest) parsedObject;
        Element serviceDescription = responseMessage.getSoapPart().createBodyContent(
            "getServiceDescriptionResponse",
            namespaceURI);

        // requiresRegistration element containing a boolean value true|false
        DomUtils.addTextNode(
            DomUtils.addChildElement(serviceDescription, "requiresRegistration"),
            Boolean.toString(producerConfig.getRequiresRegistration()));

        // Get portlets that will be returned
        List<PortletDescriptor> offeredPortlets = PortletRepository.getInstance().getPortletDescriptors(ServerAdapter.getWebAppName(servletContext));

        // filter portlets that consumer asked for
        Set<String> portletHandles = serviceDescriptionRequest.getPortletHandles();
        // An empty handle set means the consumer asked for every portlet; otherwise portlets whose
        // handle was not requested are removed, e.g. requesting {a, b} from offered a, b, c leaves
        // a and b.
        if(!portletHandles.isEmpty())
        {
            Iterator<PortletDescriptor> portletsIt = offeredPortlets.iterator();
            while (portletsIt.hasNext())
            {
                if(!portletHandles.contains(portletsIt.next().getPortletHandle()))
                {
                    portletsIt.remove();
                }
            }
        }

        // Counting before and after the authorization filter shows whether it removed any of the
        // requested portlets.
        int numOfferedPortlets = offeredPortlets.size();
        AuthorizationServiceAdapter authAdapter = AuthorizationServiceAdapter.Factory.getAdapter();
        authAdapter.filterPortletDescriptions(request, offeredPortlets);
        int numAuthorizedPortlets = offeredPortlets.size();

        // For non-V1 requests, fail if not all requested portlets are authorized
        if (!portletHandles.isEmpty() && !isV1)
        {
            // Example: the consumer requests a, b and c, all three exist, and authorization drops
            // c, so 3 != 2 and a ModifyRegistrationRequired fault is returned. Handles that match
            // no offered portlet never reach this count, so they do not cause a fault. V1 requests
            // and requests without handles just get the smaller list.
            if (numOfferedPortlets != numAuthorizedPortlets)
            {
                QName requestType = requestMessage.getSoapPart().getBodyType();
                // The fault code uses the request body type's namespace and the prefix registered
                // for it, so it matches the version of the request.
                QName faultCode = new QName(requestType.getNamespaceURI(), "ModifyRegistrationRequired", DomUtils.getPrefixForNamespace(requestType.getNamespaceURI()));
                responseMessage.getSoapPart().setFault(
                    formatter.modifyRegistrationRequired(),
                    faultCode, null);
                return;
            }
        }

        // add offered portlets to response
        setOfferedPortlets(offeredPortlets, serviceDescription);

        // The JVM default locale supplies the xml:lang for generated descriptions and picks which
        // stored description is preferred.
        String locale = XmlUtils.localeToXmlString(Locale.getDefault());

        // write out custom user profile item descriptions (V1 requests only)
        if (isV1 && producerConfig.isComplexProducer())
        {
            // Each entry maps a required user property name to its descriptions keyed by language.
            Map<String, Map<String, String>> props = producerConfig.getRequiredUserProperties();
            for(Map.Entry<String, Map<String, String>> prop : props.entrySet())
            {
                String propName = prop.getKey();
                // Names are converted to the WSRP P3P form first; names that are then standard P3P
                // names are skipped, so only custom items are described.
                propName = P3PUtils.convertToWsrpP3PName(propName);
                if (!P3PUtils.isP3PName(propName))
                {
                    Map<String, String> descs = prop.getValue();

                    Element customUserProfileItemDescriptions = DomUtils.addChildElement(serviceDescription,
                        "customUserProfileItemDescriptions");
                    DomUtils.addAttribute(customUserProfileItemDescriptions, "itemName", propName);

                    String resourceName = null;


                    String defaultLang, defaultDesc;
                    // With no descriptions, the property name is used under the JVM locale. With
                    // one, that single language and text are used as they stand.
                    if (descs.isEmpty())
                    {
                        defaultLang = locale;
                        defaultDesc = propName;
                    }
                    else if (descs.size() == 1)
                    {
                        Map.Entry<String,String> entry = descs.entrySet().iterator().next();
                        defaultLang = entry.getKey();
                        defaultDesc = entry.getValue();
                    }
                    else
                    {
                        // With several descriptions, the JVM locale's text is preferred, else the
                        // first entry the map iterates, e.g. {en: Color, fr: Couleur} under en
                        // gives en/Color. Only this case sets resourceName, here
                        // user-property-name- followed by the converted name.
                        defaultDesc = descs.get(locale);
                        if (defaultDesc == null)
                        {
                            Map.Entry<String,String> firstEntry = descs.entrySet().iterator().next();
                            defaultLang = firstEntry.getKey();
                            defaultDesc = firstEntry.getValue();
                        }
                        else
                        {
                            defaultLang = locale;
                        }
                        resourceName = "user-property-name-" + propName;
                    }

                    // fall back to the property name when no description is available
                    if (defaultDesc == null)
                    {
                        // A null can still arrive here when the chosen map entry holds a null
                        // value.
                        defaultDesc = propName;
                    }

                    Element description = DomUtils.addChildElement(customUserProfileItemDescriptions, "description");
                    // xml:lang is written in the XML namespace with the xml prefix, as the
                    // description element expects.
                    DomUtils.addAttribute(description, "http://www.w3.org/XML/1998/namespace", "xml", "lang", defaultLang);
                    DomUtils.addTextNode(DomUtils.addChildElement(description, "value"), defaultDesc);

                    if (resourceName != null)
                    {
                        DomUtils.addAttribute(description, "resourceName", resourceName);
                    }
                }
            }

        }

        // Custom window states and modes are written for every request, whatever its version or
        // producer mode.
        setCustomWindowStates(serviceDescription, locale);
        setCustomModes(serviceDescription, locale);

        // write out cookie init protocol
        DomUtils.addTextNode(DomUtils.addChildElement(serviceDescription, "requiresInitCookie"), CookieProtocol.PER_GROUP.toString());

        try
        {
            // Registration property descriptions are written only when registration is required
            // and the producer is complex. An IOException becomes a SOAP fault in the request's
            // namespace, and the method returns without writing locales, options or extensions.
            if ((producerConfig.getRequiresRegistration() && producerConfig.isComplexProducer()))
                setRegistrationProperties(producerConfig, serviceDescription, resourceList,
                    serviceDescriptionRequest.getRegistrationContext());
        }
        catch (IOException e)
        {
            debug.out(e);
            QName requestType = requestMessage.getSoapPart().getBodyType();
            responseMessage.getSoapPart().setFault(
                e.getMessage(),
                requestType.getNamespaceURI(), e);
            return;
        }

        // write out supported locales
        String[] locales = producerConfig.getSupportedLocales();
        // One locales element is written per configured locale, in the configured order; an empty
        // array writes none.
        for(String supportedLocale : locales)
        {
            DomUtils.addTextNode(
                DomUtils.addChildElement(serviceDescription, "locales"),
                supportedLocale);
        }

        // only write out V2 elements if this is a V2 request msg
        if (!isV1)
        {
            // The import, export and WLP extension options are advertised only by a complex
            // producer; simple producers get only mayReturnRegistrationState.
            if(producerConfig.isComplexProducer())
            {
                DomUtils.addChildElementWithTextValue(serviceDescription, "supportedOptions",
                    IServiceDescription.SupportedOption.IMPORT.toString());

                DomUtils.addChildElementWithTextValue(serviceDescription, "supportedOptions",
                        IServiceDescription.SupportedOption.EXPORT.toString());

                DomUtils.addChildElementWithTextValue(serviceDescription, "supportedOptions",
                        IServiceDescription.SupportedOption.WLP_CUSTOM_DATA.toString());
                DomUtils.addChildElementWithTextValue(serviceDescription, "supportedOptions",
                        IServiceDescription.SupportedOption.WLP_EVENTS.toString());
                DomUtils.addChildElementWithTextValue(serviceDescription, "supportedOptions",
                        IServiceDescription.SupportedOption.WLP_LAF.toString());
                DomUtils.addChildElementWithTextValue(serviceDescription, "supportedOptions",
                        IServiceDescription.SupportedOption.WLP_SWA.toString());

                // add option for retrieving reg properties if allowed
                if(producerConfig.isGetRegistrationPropertyValuesAllowed())
                {
                    // This option is tied to the same configuration flag that
                    // setRegistrationProperties checks before returning property values.
                    DomUtils.addChildElementWithTextValue(
                        serviceDescription, "supportedOptions", IServiceDescription.SupportedOption.WLP_GET_REG_PROP.toString());
                }

                // empty <exportDescription>
                DomUtils.addChildElement(serviceDescription, "exportDescription");
            }
            // <mayReturnRegistrationState>
            DomUtils.addChildElementWithTextValue(serviceDescription, "mayReturnRegistrationState", "false");

        }

        // Page and book extensions are written only for complex producers. Each list is
        // authorization-filtered, then OfferedResourcesFilter sees pages, books and the
        // already-filtered portlets together before anything is written.
        if(producerConfig.isComplexProducer())
        {
            // write out extensions

            // add offered pages to response
            List<PageDescriptionDocument> offeredPages = PageRepository.getInstance().getPageDescriptions(servletContext);
            authAdapter.filterPageDescriptions(request, offeredPages);

            // add offered books to response
            List<BookDescriptionDocument> offeredBooks = BookRepository.getInstance().getBookDescriptions(servletContext);
            authAdapter.filterBookDescriptions(request, offeredBooks);

            OfferedResourcesFilter.filter(request, offeredPages, offeredBooks, offeredPortlets);

            for (PageDescriptionDocument page : offeredPages)
            {
                Element extension = DomUtils.addChildElement(serviceDescription, "extensions");
                Node pageNode = page.getDomNode();
                // A description may be held as a whole Document, which cannot be a child node, so
                // its root element is taken. The deep import copies it into the response document,
                // since nodes from another document cannot be appended directly.
                if (pageNode instanceof Document)
                    pageNode = ((Document)pageNode).getDocumentElement();
                pageNode = extension.getOwnerDocument().importNode(pageNode, true);
                extension.appendChild(pageNode);
            }

            for (BookDescriptionDocument book : offeredBooks)
            {
                Element extension = DomUtils.addChildElement(serviceDescription,"extensions");
                Node bookNode = book.getDomNode();
                if (bookNode instanceof Document)
                    bookNode = ((Document)bookNode).getDocumentElement();
                bookNode = extension.getOwnerDocument().importNode(bookNode,true);
                extension.appendChild(bookNode);
            }
        }
    }

    /**
     * Each descriptor writes its own offeredPortlets child under the response root, in list order.
     */
    private void setOfferedPortlets(List<PortletDescriptor> offeredPortlets, Element serviceDescription)
    {
        for (PortletDescriptor portletDescriptor : offeredPortlets)
        {
              portletDescriptor.writeTo(serviceDescription,
                    "offeredPortlets", null); 
        }
    }

    /**
     * Each custom window state name becomes both the itemName attribute and the description text,
     * localized under the given locale.
     */
    private void setCustomWindowStates(Element serviceDescription, String locale)
    {
        List customWindowStates = PortletRepository.getInstance().getCustomWindowStates();
        for(Iterator it = customWindowStates.iterator(); it.hasNext();)
        {
            Element element = DomUtils.addChildElement(serviceDescription, "customWindowStateDescriptions");
            String name = (String) it.next();
            DomUtils.addAttribute(element , "itemName", name);
            Element description = DomUtils.addChildElement(element, "description");
            DomUtils.setLocalizedText(description, locale , name);
        }
    }

    /**
     * Custom modes are written the same way as window states: the mode name serves as item name
     * and description text.
     */
    private void setCustomModes(Element serviceDescription, String locale)
    {
        List customModes = PortletRepository.getInstance().getCustomModes();
        for(Iterator it = customModes.iterator(); it.hasNext();)
        {
            Element element = DomUtils.addChildElement(serviceDescription, "customModeDescriptions");
            String name = (String) it.next();
            DomUtils.addAttribute(element , "itemName", name);
            Element description = DomUtils.addChildElement(element, "description");
            DomUtils.setLocalizedText(description, locale , name);
        }
    }

    /**
     * Writes registrationPropertyDescription from the configured property URIs. When the consumer
     * asks for values and configuration allows it, it also adds an extension holding the current
     * values for the given registration.
     */
    private void setRegistrationProperties(
        ProducerConfig producerConfig, Element serviceDescription, List<Element> resourceList,
        IMutableRegistrationContext registrationContext) throws IOException
    {
        assert resourceList != null;
        List<String> uris = producerConfig.getRegistrationPropertyUris();
        ConsumerRegistrationServiceAdapter regSvc = ConsumerRegistrationServiceAdapter.Factory.getAdapter();
        List<IPropertyDescription> regPropDescs = regSvc.getRegistrationPropertyDescriptions(uris);

        Element desc = DomUtils.addChildElement(serviceDescription, "registrationPropertyDescription");

        // if "strict registration" mode, set required to true
        boolean isStrict = producerConfig.isStrictRegistration();
        for (IPropertyDescription regPropDesc : regPropDescs )
        {
            Element propDesc = DomUtils.addChildElement(desc, "propertyDescriptions");
            // Strict registration marks every description as required before it is marshalled,
            // whatever the adapter returned.
            if (isStrict)
            {
                regPropDesc.setRequired(true);
            }
            ((IMarshallable)regPropDesc).writeTo(propDesc);
        }

        // Only an extensible registration context can carry the request for property values, so
        // any other context, or none, stops after the descriptions.
        if (registrationContext == null || !(registrationContext instanceof IExtensibleMutableRegistrationContext))
            return;

        IExtensibleMutableRegistrationContext extRegistrationContext = ((IExtensibleMutableRegistrationContext) registrationContext);
        // Values are returned only when both the consumer asked for them and the producer
        // configuration permits it.
        if (extRegistrationContext.getRetrieveRegistrationPropertyValues() && // asked for reg prop values
            producerConfig.isGetRegistrationPropertyValuesAllowed())
        {
            String regHandle = registrationContext.getRegistrationHandle();

            if (regHandle != null)
            {
                // The registration handle must be a decimal int; a non-numeric handle throws
                // NumberFormatException, which the IOException handler in doService does not
                // catch.
                int registrationHandle = Integer.parseInt(regHandle);
                List<RegistrationPropertyValue> props = regSvc.getRegistrationPropertyValues(
                    registrationHandle);

                Element extension = DomUtils.addExtensionsElement(desc);
                IPropertyWrapper propList = new PropertyWrapperImpl("registrationPropertyValues");

                for (RegistrationPropertyValue pv : props)
                {
                    Object propertyValue = pv.getRegistrationPropertyValue();
                    // Example: namespace name acct and property tier give
                    // {urn:bea:wlp:prop:reg:acct}tier.
                    String propName = "{urn:bea:wlp:prop:reg:" + pv.getPropertyNamespaceName() + '}' + pv.getPropertyName();
                    // Null values are skipped, so that property is left out of the list rather
                    // than written empty.
                    if (null != propertyValue)
                    {
                        // Float and Double go to DoubleProperty; they are checked before the
                        // general Number branch, which maps every other Number subclass to
                        // LongProperty.
                        if (propertyValue instanceof Double || propertyValue instanceof Float)
                        {
                            propList.addProperty(new DoubleProperty(propName, (Number) propertyValue));
                        }
                        else if (propertyValue instanceof Number)
                        {
                            propList.addProperty(new LongProperty(propName, (Number) propertyValue));
                        }
                        else if (propertyValue instanceof Boolean)
                        {
                            propList.addProperty(new BooleanProperty(propName, (Boolean) propertyValue));
                        }
                        else if (propertyValue instanceof Date)
                        {
                            // A Date is wrapped in a Calendar in the JVM default time zone, as
                            // DateTimeProperty takes a Calendar.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime((Date) propertyValue);
                            propList.addProperty(new DateTimeProperty(propName, cal));
                        }
                        else if (propertyValue instanceof String)
                        {
                            propList.addProperty(new StringProperty(propName, (String) propertyValue));
                        }
                        else
                        {
                            // Any other value type stops the whole method with
                            // IllegalArgumentException, which is not caught by doService's
                            // IOException handler.
                            throw new IllegalArgumentException(formatter.propertyTypeNotSupported(pv.getPropertyName()));
                        }
                    }
                }

                ((IMarshallable) propList).writeTo(extension);
            }
        }
    }

    /**
     * Returns the shared static filter array; the same instance is used for every servlet context.
     */
    @Override
    public HandlerFilter[] getPreInvokeFilters(ServletContext servletContext)
    {
        return preInvokeFilters;
    }

    public HandlerFilter[] getPostInvokeFilters(ServletContext servletContext)
    {
        return postInvokeFilters;
    }
}
