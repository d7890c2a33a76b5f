/*
 * Serves the WSRP register, modifyRegistration and deregister operations for both protocol
 * versions, choosing the action by the local name of the request's SOAP body element. Each action
 * gets a new adapter from ConsumerRegistrationServiceAdapter.Factory, parses the registration
 * handle string into an int where one is needed, and delegates to the adapter. Register and modify
 * first reduce the consumer's properties to those the adapter describes for the configured URIs,
 * and strict registration rejects a request that lacks any described property. The response object
 * is marshalled into a body element in the request's namespace, and any Throwable raised along the
 * way becomes a SOAP fault.
 */
package com.bea.wsrp.producer.handlers.registration;

import com.bea.p13n.util.debug.Debug;
import com.bea.p13n.xml.schema.TimeInstant;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.bind.registration.DeregisterRequest;
import com.bea.wsrp.bind.registration.DeregisterResponse;
import com.bea.wsrp.bind.registration.IRegistrationData;
import com.bea.wsrp.bind.registration.ModifyRegistrationRequest;
import com.bea.wsrp.bind.registration.ModifyRegistrationResponse;
import com.bea.wsrp.bind.registration.RegisterRequest;
import com.bea.wsrp.bind.registration.RegisterResponse;
import com.bea.wsrp.faults.InvalidRegistrationException;
import com.bea.wsrp.faults.MissingParametersException;
import com.bea.wsrp.faults.TransportException;
import com.bea.wsrp.model.IMutableRegistrationContext;
import com.bea.wsrp.model.IPropertyDescription;
import com.bea.wsrp.model.property.IProperty;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.handlers.AbstractServiceHandler;
import com.bea.wsrp.producer.handlers.HandlerFilter;
import com.bea.wsrp.producer.handlers.ProfileFilter;
import com.bea.wsrp.producer.handlers.RegistrationHandleFilter;
import com.bea.wsrp.producer.handlers.ServiceHandler;
import com.bea.wsrp.producer.handlers.SupportedOperationsFilter;
import com.bea.wsrp.producer.i18n.ProducerLogger;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.transport.soap.Message;
import com.bea.wsrp.transport.soap.MessageException;
import com.bea.wsrp.transport.soap.SoapPart;
import com.bea.wsrp.util.Constants;
import com.bea.wsrp.util.ServerAdapter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Processes service invocations pertaining to registration 
 *
 */

public class RegistrationServiceHandler extends AbstractServiceHandler
{
  private static final Debug debug = Debug.getInstance(RegistrationServiceHandler.class);
  private static final ProducerExceptionTextFormatter formatter = ProducerExceptionTextFormatter.getInstance();

  /**
   * Lists version 1 and version 2 operations together, so one handler serves both protocol
   * versions; the same array is given to the filter and returned by getSupportedOperations.
   */
  private static final QName[] supportedOperations = new QName[]
    { 
      Constants.Operations.register, 
      Constants.Operations.modifyRegistration,
      Constants.Operations.deregister,
      Constants.V2.Operations.register, 
      Constants.V2.Operations.modifyRegistration, 
      Constants.V2.Operations.deregister,
    };

  /**
   * Used only when the producer requires registration, so requests also go through the handle and
   * profile filters in this order after the operation check.
   */
  private static HandlerFilter preInvokeFilters[] =
  {
    new SupportedOperationsFilter(supportedOperations),
    new RegistrationHandleFilter(),
    new ProfileFilter()
  };
  
  /**
   * Used when registration is not required; only the operation check applies, built without the
   * supported-operations array.
   */
  private static HandlerFilter _preInvokeFilters[] =
  {      
    new SupportedOperationsFilter()  
  };

  /**
   * No post-invoke filtering is done; the shared empty array is returned on every call.
   */
  private static HandlerFilter postInvokeFilters[] = new HandlerFilter[0];

  public QName[] getSupportedOperations()
  {
    return supportedOperations;
  }

  public void init(ServletContext context) {}

  @Override
  public void doService(HttpServletRequest request, HttpServletResponse response,
                        ServletContext context, ServiceHandler.InvocationType invocationType,
                        Message requestMessage, Object parsedRequest,
                        Message responseMessage) throws MessageException
  {
    String webappName = ServerAdapter.getWebAppName(context);
    Object responseObject = null;
    String responseLocalName = null;

    // Fetched before the try block, so the catch block can still write a fault into it.
    SoapPart soapPart = responseMessage.getSoapPart();
    try
    {
      Element bodyContent = requestMessage.getSoapPart().getBodyContentAsElement();
      // The namespace is kept so the response element uses the same protocol version as the
      // request.
      String bodyNS = bodyContent.getNamespaceURI();
      String localBodyType = bodyContent.getLocalName();

      // An unmatched local name leaves responseObject null, so nothing is written to the response
      // body and no fault is raised.
      if ("register".equals(localBodyType))
      {
        responseLocalName = "registerResponse";
        responseObject = doRegister((RegisterRequest)parsedRequest, webappName, context);
      }
      else if ("modifyRegistration".equals(localBodyType))
      {
        responseLocalName = "modifyRegistrationResponse";
        responseObject =
          doModifyRegistration((ModifyRegistrationRequest)parsedRequest, webappName, context);
      }
      else if ("deregister".equals(localBodyType))
      {
        responseLocalName = "deregisterResponse";
        responseObject = doDeregister((DeregisterRequest)parsedRequest);
      }

      if (responseObject != null)
      {
        // The response element is created in the request body's namespace, so a version 2 request
        // gets a version 2 response.
        Element responseElement = soapPart.createBodyContent(responseLocalName, bodyNS);
        ((IMarshallable)responseObject).writeTo(responseElement);
      }
    }
    catch (Throwable t)
    {
      // Catching Throwable also covers unchecked errors, such as UnsupportedOperationException
      // from the default adapter, and turns them into faults in the request's namespace.
      debug.out(t);
      QName requestType = requestMessage.getSoapPart().getBodyType();
      soapPart.setFault(t.getMessage(), requestType.getNamespaceURI(), t);
    }
  }

  @Override
  public HandlerFilter[] getPreInvokeFilters(ServletContext servletContext)
  {
    ProducerConfig producerConfig = ProducerConfig.getInstance(servletContext);

    // Whether handles and profiles are checked before invocation depends on the per-webapp
    // producer configuration.
    if (producerConfig.getRequiresRegistration())
    {
      return this.preInvokeFilters;
    }
    else
    {
      return this._preInvokeFilters;
    }
  }

  public HandlerFilter[] getPostInvokeFilters(ServletContext servletContext)
  {
    return this.postInvokeFilters;
  }

  private RegisterResponse doRegister(RegisterRequest registerRequest, String webappName,
                                      ServletContext context)
    throws TransportException
  {
    RegisterResponse registerResponse = new RegisterResponse();
    ConsumerRegistrationServiceAdapter adapter =
      ConsumerRegistrationServiceAdapter.Factory.getAdapter();

    boolean isStrictRegistration = ProducerConfig.getInstance(context).isStrictRegistration();
    // Runs before the adapter is called, so a strict registration that lacks a described property
    // fails with MissingParametersException and no registration is attempted.
    Map properties = getPropertiesFromData(registerRequest, context);
    int registrationHandle =
      adapter.register(webappName, registerRequest.getConsumerName(),
                       registerRequest.getConsumerAgent(), properties, isStrictRegistration);
    // The adapter's int handle goes back to the consumer as decimal text; for example, 42 becomes
    // "42", and later requests parse it back.
    registerResponse.setRegistrationHandle(String.valueOf(registrationHandle));
    return registerResponse;
  }

  private ModifyRegistrationResponse doModifyRegistration(ModifyRegistrationRequest modifyRegistrationRequest,
                                                   String webappName, ServletContext context)
    throws TransportException
  {
    // Without a registration context there is no handle to modify, so the request fails before the
    // adapter is created.
    if (modifyRegistrationRequest.getRegistrationContext() == null)
    {
      throw new InvalidRegistrationException(formatter.missingRegistrationHandle());
    }

    ModifyRegistrationResponse modifyRegistrationResponse = new ModifyRegistrationResponse();
    ConsumerRegistrationServiceAdapter adapter =
      ConsumerRegistrationServiceAdapter.Factory.getAdapter();

    IMutableRegistrationContext registrationContext =
      modifyRegistrationRequest.getRegistrationContext();
    IRegistrationData registrationData = modifyRegistrationRequest.getRegistrationData();

    int registrationHandle;
    try
    {
      // A handle such as "abc" cannot be parsed, and the NumberFormatException is rethrown as
      // InvalidRegistrationException so the consumer sees a registration fault; "42" parses to 42.
      registrationHandle = Integer.parseInt(registrationContext.getRegistrationHandle());
    }
    catch (NumberFormatException e)
    {
      throw new InvalidRegistrationException(e.getMessage(), e);
    }

    boolean isStrictRegistration = ProducerConfig.getInstance(context).isStrictRegistration();
    // The same filtering and strict check as registration apply, so a modification must supply all
    // described properties when strict mode is on.
    Map properties = getPropertiesFromData(registrationData, context);
    String consumerName = registrationData.getConsumerName();
    String consumerAgent = registrationData.getConsumerAgent();

    adapter.modifyRegistration(registrationHandle, webappName, consumerName, consumerAgent,
                               properties, isStrictRegistration);
    return modifyRegistrationResponse;
  }

  private DeregisterResponse doDeregister(DeregisterRequest deregisterRequest)
    throws TransportException
  {
    // A null handle is rejected here with the missing-handle message, before parsing.
    if (deregisterRequest.getRegistrationContext().getRegistrationHandle() == null)
    {
      throw new InvalidRegistrationException(formatter.missingRegistrationHandle());
    }

    DeregisterResponse deregisterResponse = new DeregisterResponse();
    ConsumerRegistrationServiceAdapter adapter =
      ConsumerRegistrationServiceAdapter.Factory.getAdapter();

    int registrationHandle;
    try
    {
      // Parsing mirrors doModifyRegistration, so a non-numeric handle becomes
      // InvalidRegistrationException.
      registrationHandle =
        Integer.parseInt(deregisterRequest.getRegistrationContext().getRegistrationHandle());
    }
    catch (NumberFormatException e)
    {
      throw new InvalidRegistrationException(e.getMessage(), e);
    }

    adapter.deregister(registrationHandle);
    return deregisterResponse;
  }

  /**
   * Returns only the consumer properties the adapter describes, keyed by name with typed values.
   * Unknown names are logged and dropped. In strict mode, described properties that the consumer
   * did not supply cause MissingParametersException.
   */
  private Map<String, Object> getPropertiesFromData(IRegistrationData registrationData,
                                                    ServletContext context)
    throws TransportException
  {
    List<IProperty> propertyList = registrationData.getRegistrationProperties();
    Map<String, Object> properties = new HashMap<String, Object>();
    ProducerConfig producerConfig = ProducerConfig.getInstance(context);
    assert producerConfig != null;

    // Asks the adapter which of the configured property URIs it supports; the names of the
    // returned descriptions form the accepted set.
    List<String> uris = producerConfig.getRegistrationPropertyUris(); //get configured uris
    ConsumerRegistrationServiceAdapter regSvc = ConsumerRegistrationServiceAdapter.Factory.getAdapter();
    List<IPropertyDescription> regProps = regSvc.getRegistrationPropertyDescriptions(uris); //call service adapter to find out which could be supported
    Set<String> regPropNames = new HashSet<String>(regProps.size());
    for (IPropertyDescription regProp : regProps)
    {
      regPropNames.add(regProp.getName());
    }

    //keep supported props, log the ones the producer does not recognize
    for (IProperty property : propertyList)
    {
      String name = property.getName();
      // Null or blank property names are skipped silently, without a log entry.
      if (name != null && name.trim().length() > 0)
      {
        if (regPropNames.contains(name))
        {
          properties.put(name, convertStringToObject(regProps, property));
          // Removing the name leaves the set holding only described properties not yet supplied.
          // For example, with descriptions {a, b} and consumer properties a, a, c: the first a is
          // kept; the second a and c are logged as not recognized; and b is left over.
          regPropNames.remove(name);
        }
        else
        {
          ProducerLogger.logRegistrationPropertyNotSaved(registrationData.getConsumerName(), name,
                  formatter.registrationPropertyNotRecognized());
        }
      }
    }

    // Leftover names fail the request only in strict mode; in the example above, strict mode
    // throws and lists [b].
    if (!regPropNames.isEmpty() && producerConfig.isStrictRegistration())
    {
      throw new MissingParametersException(formatter.registrationPropertiesNotFound(regPropNames.toString()));
    }
    return properties;
  }


  /**
   * Maps proper java type to value rather than falling back on the default toString.
   *
   * @param regProps      list of IPropertyDescription
   * @param property      to determine what value to put (to get proper java type)
   * @return the property value mapped to its proper data type, or null if none applies.
   */
  private Object convertStringToObject(List<IPropertyDescription> regProps, IProperty property)
  {
    // Finds the description with the property's name and converts the value by its Java type.
    // Boolean, Long and Double values are returned as already parsed; a Calendar becomes a
    // timestamp through TimeInstant; a String comes from the property's string value.
    assert(regProps != null);

    for (IPropertyDescription regProp : regProps)
    {
      if (regProp.getName().equals(property.getName()))
      {
        Class javaType = regProp.getJavaType();
        if (javaType.equals(Boolean.class))
        {
          return property.getProperty().getPropertyValue();
        }
        else if (javaType.equals(Long.class))
        {
          return property.getProperty().getPropertyValue();
        }
        else if (javaType.equals(Double.class))
        {
          return property.getProperty().getPropertyValue();
        }
        else if (javaType.equals(Calendar.class))
        {
          return TimeInstant.createTimeInstant((Calendar) property.getProperty().getPropertyValue()).toTimestamp();
        }
        else if (javaType.equals(String.class))
        {
          return property.getStringValue();
        }
      }
    }
    
    // Reached when no description matches the name, or when the matching type is none of the five
    // handled, so the map stores null for that property.
    return null;    
  }

}
