/*
 * Reads the consumer name, the agent and the registration properties from a registration data
 * element once, in the constructor, and serves them through IRegistrationData.
 */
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
    private final List<IProperty> registrationProperties = new ArrayList<IProperty>();

    public RegistrationData(Element data)
    {
        consumerName = Dom.text(data, "consumerName");
        consumerAgent = Dom.text(data, "consumerAgent");
        // Each registrationProperties element is parsed by AbstractProperty.read into a typed
        // property, in document order; with no such elements the list stays empty.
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

    public List<IProperty> getRegistrationProperties()
    {
        return registrationProperties;
    }
}
