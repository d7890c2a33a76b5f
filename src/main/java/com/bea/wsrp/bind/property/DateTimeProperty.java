/*
 * Holds a Calendar, written in its xsd dateTime lexical form with xsi:type xsd:dateTime; read
 * produces one for both the date and dateTime types.
 */
package com.bea.wsrp.bind.property;

/**
 * A property with an xsd:dateTime value.
 */
public class DateTimeProperty extends AbstractProperty
{
    private final java.util.Calendar value;

    public DateTimeProperty(String name, java.util.Calendar value)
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
        // The Calendar is first converted by gregorian, since the datatype factory takes a
        // GregorianCalendar.
        return value == null ? null : datatypes().newXMLGregorianCalendar(gregorian(value)).toXMLFormat();
    }

    protected String getXsdType()
    {
        return "dateTime";
    }
}
