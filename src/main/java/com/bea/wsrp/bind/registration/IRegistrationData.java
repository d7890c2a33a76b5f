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

    boolean isMethodGetSupported();

    List<String> getConsumerModes();

    List<String> getConsumerWindowStates();

    List<String> getConsumerUserScopes();

    List<String> getCustomUserProfileData();

    List<IProperty> getRegistrationProperties();
}
