package com.bea.wsrp.model;

/**
 * A registration context read from a request; nil when the consumer sent an empty or xsi:nil one.
 */
public interface IMutableRegistrationContext extends IRegistrationContext
{
   /** @return true if the context carries no registration handle */
   boolean isNil();
}
