/*
 * Holds a number as a Long, written with xsi:type xsd:long.
 */
package com.bea.wsrp.bind.property;

/**
 * A property with an xsd:long value.
 */
public class LongProperty extends AbstractProperty
{
    private final Long value;

    public LongProperty(String name, Number value)
    {
        super(name);
        // longValue truncates any fraction, so a Double of 2.9 is stored as 2.
        this.value = value == null ? null : Long.valueOf(value.longValue());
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
        return "long";
    }
}
