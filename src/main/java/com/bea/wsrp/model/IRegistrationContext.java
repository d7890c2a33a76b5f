/*
 * Read-only view of a registration handle as it arrives in a request.
 */
package com.bea.wsrp.model;

/**
 * A WSRP registrationContext: the handle the producer assigned to a consumer registration.
 */
public interface IRegistrationContext
{
   String getRegistrationHandle();
}
