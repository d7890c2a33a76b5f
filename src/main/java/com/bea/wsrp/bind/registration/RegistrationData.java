package com.bea.wsrp.bind.registration;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.property.AbstractProperty;
import com.bea.wsrp.model.property.IProperty;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * RegistrationData read from its element (v1 register body or a registrationData element).
 */
public class RegistrationData implements IRegistrationData
{
    private final String consumerName;
    private final String consumerAgent;
    private final boolean methodGetSupported;
    private final List<String> consumerModes;
    private final List<String> consumerWindowStates;
    private final List<String> consumerUserScopes;
    private final List<String> customUserProfileData;
    private final List<IProperty> registrationProperties = new ArrayList<IProperty>();

    public RegistrationData(Element data)
    {
        consumerName = Dom.text(data, "consumerName");
        consumerAgent = Dom.text(data, "consumerAgent");
        String get = Dom.text(data, "methodGetSupported");
        methodGetSupported = "true".equals(get) || "1".equals(get);
        consumerModes = Dom.texts(data, "consumerModes");
        consumerWindowStates = Dom.texts(data, "consumerWindowStates");
        consumerUserScopes = Dom.texts(data, "consumerUserScopes");
        customUserProfileData = Dom.texts(data, "customUserProfileData");
        for (Element property : Dom.children(data, "registrationProperties"))
            registrationProperties.add(AbstractProperty.read(property));
    }

    public String getConsumerName()
    {
        return consumerName;
    }

    public String getConsumerAgent()
    {
        return consumerAgent;
    }

    public boolean isMethodGetSupported()
    {
        return methodGetSupported;
    }

    public List<String> getConsumerModes()
    {
        return consumerModes;
    }

    public List<String> getConsumerWindowStates()
    {
        return consumerWindowStates;
    }

    public List<String> getConsumerUserScopes()
    {
        return consumerUserScopes;
    }

    public List<String> getCustomUserProfileData()
    {
        return customUserProfileData;
    }

    public List<IProperty> getRegistrationProperties()
    {
        return registrationProperties;
    }
}
