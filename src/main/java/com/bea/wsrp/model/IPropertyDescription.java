/*
 * Property description view, exposing its name and the Java type its values map to, and letting
 * the required flag be set.
 */
package com.bea.wsrp.model;

/**
 * A WSRP propertyDescription (name, XML schema type, label, hint, required flag).
 */
public interface IPropertyDescription
{
   String getName();

   /** @return the Java type values of this property take (String, Boolean, Long, Double or Calendar) */
   Class getJavaType();

   void setRequired(boolean required);
}
