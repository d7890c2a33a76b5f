/*
 * Holds a plain string. getXsdType returns null, so it is written with no xsi:type, and read
 * returns one whenever the value's type is missing, string or unrecognised.
 */
package com.bea.wsrp.bind.property;

/**
 * A property with a plain string value.
 */
public class StringProperty extends AbstractProperty
{
    private final String value;

    public StringProperty(String name, String value)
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
        return value;
    }

    protected String getXsdType()
    {
        return null;
    }
}
