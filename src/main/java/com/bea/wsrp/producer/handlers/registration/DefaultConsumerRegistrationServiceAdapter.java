/*
 * Stands in for the registration adapter when the factory cannot load its configured class. Every
 * call that would create, change or remove a registration throws UnsupportedOperationException,
 * and every query returns an empty or negative result. As a result, a producer using this class
 * reports no registered consumers and offers no registration properties.
 */
package com.bea.wsrp.producer.handlers.registration;

import com.bea.wsrp.faults.MissingParametersException;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.model.IPropertyDescription;
import com.bea.wsrp.model.markup.IUserContext;
import com.bea.wsrp.producer.RegistrationPropertyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Default implementation of ConsumerRegistrationServiceAdapter.  Throws 
 * UnsupportedOperationException for all methods that support write access.
 */
public class DefaultConsumerRegistrationServiceAdapter 
  implements ConsumerRegistrationServiceAdapter
{
  /**
   * @see ConsumerRegistrationServiceAdapter#register(String, String, String, Map, boolean)
   */
  public int register(String webappName, String consumerName, String consumerAgent, Map registrationData,
                       boolean validateRegistrationDataAgainstRegistrationDescription)
    throws MissingParametersException, OperationFailedException
  {
    // Thrown unchecked, so the handler's catch of Throwable turns it into a SOAP fault rather than
    // a handle.
    throw new UnsupportedOperationException();
  }

  /**
   * @see ConsumerRegistrationServiceAdapter#modifyRegistration(int, String, String, String, Map, boolean)
   */
  public void modifyRegistration(int registrationHandle, String webappName, String consumerName,
                          String consumerAgent, Map registrationData,
                          boolean validateRegistrationDataAgainstRegistrationDescription)
    throws MissingParametersException, OperationFailedException
  {
    // Registrations cannot be changed here, matching the refusal to create them in register.
    throw new UnsupportedOperationException();
  }

  /**
   * @see ConsumerRegistrationServiceAdapter#deregister(int)
   */
  public void deregister(int registrationHandle)
    throws OperationFailedException
  {
    // With no registrations ever created, there is nothing to remove, so the call is refused.
    throw new UnsupportedOperationException();
  }

  /**
   * @see ConsumerRegistrationServiceAdapter#isRegistered(int)
   */
  public boolean isRegistered(int registrationHandle)
    throws OperationFailedException
  {
    // Every handle counts as unregistered, because register never succeeds.
    return false;
  }

  /**
   * @see ConsumerRegistrationServiceAdapter#getRegistrationPropertyDescriptions(List)
   */
  public List<IPropertyDescription> getRegistrationPropertyDescriptions(List<String> uris)
    throws OperationFailedException
  {
    // An empty description list means the handler's property filter recognizes none of the
    // consumer's properties and logs each one as not saved.
    return new ArrayList<IPropertyDescription>(0);
  }

  /**
   * @see ConsumerRegistrationServiceAdapter#getRegistrationPropertyValues(int)
   */
  public List<RegistrationPropertyValue> getRegistrationPropertyValues(int registrationHandle)
    throws OperationFailedException
  {
    // No stored values exist, so the result is always a new empty list whatever the handle.
    return new ArrayList<RegistrationPropertyValue>(0);
  }

  /**
   * A no-op.
   * @see ConsumerRegistrationServiceAdapter#populateProfile(HttpServletRequest, HttpServletResponse, int, IUserContext)
   */
  public void populateProfile(HttpServletRequest request, HttpServletResponse response,
                       int registrationHandle, IUserContext userContext)
    throws OperationFailedException{}
}
