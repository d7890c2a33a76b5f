/*
 * Immutable holder whose three fields are set once by the constructor and returned unchanged by
 * the getters. The value is kept as a plain Object, so callers must check its type before using
 * it.
 */
package com.bea.wsrp.producer;

/**
 * One registration property value a consumer gave when it registered: the property's namespace
 * name, its name and its value (a String, Number, Boolean or Date).
 */
public class RegistrationPropertyValue
{
  private final String propertyNamespaceName;

  private final String propertyName;

  private final Object registrationPropertyValue;

  public RegistrationPropertyValue(String propertyNamespaceName, String propertyName, Object registrationPropertyValue)
  {
    this.propertyNamespaceName = propertyNamespaceName;
    this.propertyName = propertyName;
    this.registrationPropertyValue = registrationPropertyValue;
  }

  public String getPropertyNamespaceName()
  {
    return propertyNamespaceName;
  }

  public String getPropertyName()
  {
    return propertyName;
  }

  public Object getRegistrationPropertyValue()
  {
    return registrationPropertyValue;
  }
}
