/*
 * Holds a Boolean, written as true or false with xsi:type xsd:boolean; a null value gives a null
 * string, which AbstractProperty writes as an empty stringValue.
 */
package com.bea.wsrp.bind.property;

/**
 * A property with an xsd:boolean value.
 */
public class BooleanProperty extends AbstractProperty
{
    private final Boolean value;

    public BooleanProperty(String name, Boolean value)
    {
        super(name);
        this.value = value;
    }

    public Object getPropertyValue()
    {
        return value;
    }

    public String getStringValue()
    {
        return value == null ? null : value.toString();
    }

    protected String getXsdType()
    {
        return "boolean";
    }
}
