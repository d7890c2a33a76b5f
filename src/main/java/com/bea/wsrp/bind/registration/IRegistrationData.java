/*
 * Read-only view of a consumer's name, agent and registration properties, implemented by
 * RegistrationData and through it by RegisterRequest.
 */
package com.bea.wsrp.bind.registration;

import com.bea.wsrp.model.property.IProperty;

import java.util.List;

/**
 * WSRP RegistrationData: what a consumer tells the producer about itself when it registers.
 */
public interface IRegistrationData
{
    String getConsumerName();

    String getConsumerAgent();

    List<IProperty> getRegistrationProperties();
}
