/*
 * Exposes the registration context of any request binding that carries one.
 */
package com.bea.wsrp.bind;

import com.bea.wsrp.model.IMutableRegistrationContext;

/**
 * A request that carries a registrationContext.
 */
public interface IRegistrationContextHolder
{
   IMutableRegistrationContext getRegistrationContext();
}
