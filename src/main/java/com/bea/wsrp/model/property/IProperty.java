/*
 * Exposes one property value both as schema lexical text and as a Java object, together with the
 * typed property that carries it.
 */
package com.bea.wsrp.model.property;

/**
 * A WSRP property: a name, an optional xml:lang and one value.
 */
public interface IProperty
{
    String getName();

    String getLang();

    /** The value in its XML Schema lexical form. */
    String getStringValue();

    /** The value as a Java object (String, Boolean, Long, Double or Calendar). */
    Object getPropertyValue();

    /** The typed property that carries this property's value. */
    IProperty getProperty();
}
