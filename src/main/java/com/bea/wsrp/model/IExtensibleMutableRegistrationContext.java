package com.bea.wsrp.model;

/**
 * A registration context whose extensions may ask for the registration property values.
 */
public interface IExtensibleMutableRegistrationContext extends IMutableRegistrationContext
{
   /** @return the retrieveRegistrationPropertyValues extension flag */
   boolean getRetrieveRegistrationPropertyValues();
}
