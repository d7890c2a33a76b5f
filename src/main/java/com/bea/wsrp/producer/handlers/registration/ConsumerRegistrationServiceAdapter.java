package com.bea.wsrp.producer.handlers.registration;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.faults.MissingParametersException;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.model.IPropertyDescription;
import com.bea.wsrp.model.markup.IUserContext;
import com.bea.wsrp.producer.RegistrationPropertyValue;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service adapter interface for dealing with registration logic.
 */
public interface ConsumerRegistrationServiceAdapter
{
  /**
   * Called when a consumer requests registration.
   *
   * @param webappName - name of the producer web application.
   * @param consumerName - required input parameter containing the consumer-provided
   * consumer name.
   * @param consumerAgent - optional input parameter containing the consumer-provided
   * consumer agent.
   * @param registrationData - registration properties recognized by the producer.
   * @param validateRegistrationDataAgainstRegistrationDescription - true if registration
   * is strict, in which case all properties listed in the registration description
   * must be present in the registration data.
   * @return int representing a unique registration handle (unique within the scope of
   * the producer).
   * @throws MissingParametersException
   * @throws OperationFailedException
   */
  int register(String webappName, String consumerName, String consumerAgent, Map registrationData,
               boolean validateRegistrationDataAgainstRegistrationDescription)
    throws MissingParametersException, OperationFailedException;

  /**
   * Called when a consumer requests to modify its registration
   *
   * @param registrationHandle
   * @param webappName
   * @param consumerName
   * @param consumerAgent
   * @param registrationData
   * @param validateRegistrationDataAgainstRegistrationDescription
   * @throws MissingParametersException
   * @throws OperationFailedException
   */
  void modifyRegistration(int registrationHandle, String webappName, String consumerName,
                          String consumerAgent, Map registrationData,
                          boolean validateRegistrationDataAgainstRegistrationDescription)
    throws MissingParametersException, OperationFailedException;

  /**
   * Called when a consumer requests to deregister.
   * @param registrationHandle
   * @throws OperationFailedException
   */
  void deregister(int registrationHandle) throws OperationFailedException;

  /**
   * Determines whether a registrationHandle is valid.
   * @param registrationHandle
   * @return true if the handle belongs to a registered consumer
   * @throws OperationFailedException
   */
  boolean isRegistered(int registrationHandle) throws OperationFailedException;

  /**
   * Passes back the set of registration property descriptions for the given URIs.
   *
   * @param uris - a List containing URIs (Strings)
   * @return List containing objects that implement IPropertyDescription
   * @throws OperationFailedException
   */
  List<IPropertyDescription> getRegistrationPropertyDescriptions(List<String> uris)
    throws OperationFailedException;

  /**
   * Passes back the set of RegistrationPropertyValues provided (previously) by the
   * registered consumer.
   *
   * @param consumerKey - int used to uniquely identify the consumer
   * @return List containing the resolved registration property values.
   * @throws OperationFailedException
   */
  List<RegistrationPropertyValue> getRegistrationPropertyValues(int consumerKey)
    throws OperationFailedException;

  /**
   * Optional method to populate the user profile data.
   * @param request
   * @param response
   * @param registrationHandle
   * @param userContext - IUserContext object that contains any key-value pairs
   * provided by the consumer
   * @throws OperationFailedException
   */
  void populateProfile(HttpServletRequest request, HttpServletResponse response,
                       int registrationHandle, IUserContext userContext)
    throws OperationFailedException;

  /**
   * Picks the adapter implementation each time a caller asks, so the registration handler never
   * references the concrete adapter class directly.
   */
  class Factory
  {
    private static final Debug DEBUG = Debug.getInstance(ConsumerRegistrationServiceAdapter.class);

    /**
     * Loaded by name at run time. If this class is absent or cannot be created, the default
     * adapter is used instead.
     */
    private static final String ADAPTER_CLASS = "com.bea.wsrp.producer.adapter.registration.PortalConsumerRegistrationServiceAdapter";

    private Factory() {}

    /**
     * Loads and creates a new instance on every call; nothing is cached. Never returns null. Any
     * exception falls back to the default: a missing class, no public no-arg constructor, or a
     * class that does not implement this interface (ClassCastException).
     */
    public static final ConsumerRegistrationServiceAdapter getAdapter()
    {
      ConsumerRegistrationServiceAdapter adapter;
      try
      {
        Class clazz = Class.forName(ADAPTER_CLASS);
        adapter = (ConsumerRegistrationServiceAdapter) clazz.newInstance();
      }
      catch (Exception e)
      {
        // The fallback is silent unless debugging is on. The only other sign is that writes start
        // throwing UnsupportedOperationException.
        if (DEBUG.ON) DEBUG.out(e);
        adapter = new DefaultConsumerRegistrationServiceAdapter();
      }

      return adapter;
    }
  }
}
