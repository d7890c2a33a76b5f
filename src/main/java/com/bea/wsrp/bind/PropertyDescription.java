/*
 * Describes one typed property and writes it onto a propertyDescription element, mapping its Java
 * type to an XML schema type name. Label and hint become localized children, and the required flag
 * becomes an extension.
 */
package com.bea.wsrp.bind;

import java.util.Calendar;

import org.w3c.dom.Element;

import com.bea.wsrp.model.IPropertyDescription;

/**
 * A WSRP propertyDescription, written as the name and XML schema type attributes, a label and a
 * hint; a required property also gets a {@code required} extension.
 */
public class PropertyDescription implements IPropertyDescription, IMarshallable
{
   private final String name;
   private final Class javaType;
   private final String label;
   private final String hint;
   private boolean required;

   /**
    * @param name the property name
    * @param javaType String, Boolean, Long (or another integral Number), Double (or Float) or Calendar
    * @param label the label, may be null
    * @param hint the hint, may be null
    */
   public PropertyDescription(String name, Class javaType, String label, String hint)
   {
      this.name = name;
      // A null type is treated as String, so getSchemaType then returns string.
      this.javaType = javaType == null ? String.class : javaType;
      this.label = label;
      this.hint = hint;
   }

   public String getName()
   {
      return name;
   }

   public Class getJavaType()
   {
      return javaType;
   }

   public void setRequired(boolean required)
   {
      this.required = required;
   }

   /** @return the XML schema type name of the Java type */
   public String getSchemaType()
   {
      if (Boolean.class.equals(javaType))
         return "boolean";
      // Double and Float must be tested before the general Number check, since they are Numbers
      // too; Integer or Short fall through to long.
      if (Double.class.equals(javaType) || Float.class.equals(javaType))
         return "double";
      if (Number.class.isAssignableFrom(javaType))
         return "long";
      // Anything unmatched, such as Character, is written as string.
      if (Calendar.class.isAssignableFrom(javaType) || java.util.Date.class.isAssignableFrom(javaType))
         return "dateTime";
      return "string";
   }

   public void writeTo(Element parent)
   {
      // Name and type go on the parent element itself as attributes, not as children.
      parent.setAttributeNS(null, "name", name);
      // The xsd prefix is declared here so the type value, such as xsd:long, resolves on this
      // element.
      parent.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
      parent.setAttributeNS(null, "type", "xsd:" + getSchemaType());
      addLocalized(parent, "label", label);
      addLocalized(parent, "hint", hint);
      if (required)
         Dom.addExtension(parent, "required", "true");
   }

   private static void addLocalized(Element parent, String localName, String text)
   {
      if (text != null)
      {
         Element element = Dom.add(parent, localName);
         // Every label and hint is tagged English; a null text writes no element at all.
         element.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", "en");
         Dom.add(element, "value", text);
      }
   }
}
