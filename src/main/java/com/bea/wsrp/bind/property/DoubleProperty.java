/*
 * Holds a number as a Double, written with xsi:type xsd:double.
 */
package com.bea.wsrp.bind.property;

/**
 * A property with an xsd:double value.
 */
public class DoubleProperty extends AbstractProperty
{
    private final Double value;

    public DoubleProperty(String name, Number value)
    {
        super(name);
        this.value = value == null ? null : Double.valueOf(value.doubleValue());
    }

    public Object getPropertyValue()
    {
        return value;
    }

    public String getStringValue()
    {
        // Infinities are written as INF and -INF, the xsd spellings, instead of Java's Infinity;
        // other values use Double.toString, such as 2.5.
        return value == null ? null : value.isInfinite() ? (value > 0 ? "INF" : "-INF") : value.toString();
    }

    protected String getXsdType()
    {
        return "double";
    }
}
