/*
 * Base of the typed properties read from and written to WSRP property elements. Subclasses supply
 * the value, its string form and the xsd type. writeTo turns a {namespace}local name into a
 * prefixed QName when writing v2, then adds xml:lang and a stringValue with an xsi:type; read goes
 * the other way, choosing a subclass from the xsi:type of the value. of adapts any IProperty for
 * writing, and datatypes and gregorian serve the date-time subclass.
 */
package com.bea.wsrp.bind.property;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.model.property.IProperty;

import java.util.GregorianCalendar;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Element;

/**
 * Base of the typed WSRP properties. A property is written as its name, xml:lang and a
 * stringValue holding the xsd lexical value; a type other than string is marked with xsi:type.
 * A name in {namespace}local form is written as a QName in v2 (where names are QNames).
 */
public abstract class AbstractProperty implements IProperty, IMarshallable
{
    /**
     * Kept as given; read stores a prefixed name as {namespace}local when its prefix resolves.
     */
    private final String name;
    private String lang;

    protected AbstractProperty(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getLang()
    {
        return lang;
    }

    public void setLang(String lang)
    {
        this.lang = lang;
    }

    public IProperty getProperty()
    {
        return this;
    }

    /** The xsd type local name of the value, or null for a plain string. */
    protected abstract String getXsdType();

    /** Writes name, xml:lang and stringValue into the given property element. */
    public void writeTo(Element property)
    {
        String qname = name;
        // Only names in {namespace}local form, and only in v2, are rewritten: {urn:x}color becomes
        // pn:color, with pn declared as urn:x on the property element. Otherwise the name is
        // written unchanged.
        if (name != null && name.startsWith("{") && Dom.isV2(property))
        {
            int end = name.indexOf('}');
            Xml.declare(property, "pn", name.substring(1, end));
            qname = "pn:" + name.substring(end + 1);
        }
        property.setAttributeNS(null, "name", qname);
        if (lang != null)
            property.setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", lang);
        // A null string value is written as an empty stringValue, so the element is always
        // present.
        Element value = Dom.add(property, "stringValue", getStringValue() == null ? "" : getStringValue());
        // StringProperty returns null here, so a string is written without xsi:type, and read
        // treats a missing type as string.
        if (getXsdType() != null)
        {
            Xml.declare(value, "xsi", Xml.XSI);
            Xml.declare(value, "xsd", Xml.XSD);
            value.setAttributeNS(Xml.XSI, "xsi:type", "xsd:" + getXsdType());
        }
    }

    /** Returns the property as a writable one (itself when it already is). */
    public static AbstractProperty of(IProperty p)
    {
        if (p instanceof AbstractProperty)
            return (AbstractProperty) p;
        // Any other IProperty becomes a StringProperty carrying its name, string value and
        // language, so it is always written as a plain string.
        AbstractProperty copy = new StringProperty(p.getName(), p.getStringValue());
        copy.setLang(p.getLang());
        return copy;
    }

    /**
     * Reads a WSRP property element (stringValue or any content) into the typed property its
     * xsi:type names; a value without xsi:type is a string.
     */
    public static AbstractProperty read(Element property)
    {
        String name = property.getAttribute("name");
        // A prefixed name such as pn:color is resolved against the in-scope namespaces. If pn maps
        // to urn:x, the name becomes {urn:x}color; otherwise it stays as written.
        int colon = name.indexOf(':');
        if (colon > 0)
        {
            String ns = property.lookupNamespaceURI(name.substring(0, colon));
            if (ns != null)
                name = '{' + ns + '}' + name.substring(colon + 1);
        }
        Element value = Dom.child(property, "stringValue");
        // With no stringValue child, the first element child is used as the value holder.
        if (value == null)
            value = Xml.firstChild(property);
        String text = value == null ? null : value.getTextContent();
        String type = value == null ? "" : value.getAttributeNS(Xml.XSI, "type");
        // Strips any prefix. indexOf gives -1 when there is no colon, so xsd:int becomes int and
        // int stays int.
        type = type.substring(type.indexOf(':') + 1);
        AbstractProperty p;
        // A missing value element, an empty type or a string type gives a StringProperty; a null
        // text also never reaches the trim calls below.
        if (text == null || type.length() == 0 || "string".equals(type))
            p = new StringProperty(name, text);
        else if ("boolean".equals(type))
            p = new BooleanProperty(name, "true".equals(text.trim()) || "1".equals(text.trim()));
        else if (type.matches("long|int|short|byte|integer|.*Integer|unsigned.*"))
            p = new LongProperty(name, Long.valueOf(text.trim()));
        else if (type.matches("double|float|decimal"))
            p = new DoubleProperty(name, Double.valueOf(text.trim().replace("INF", "Infinity")));
        else if (type.matches("dateTime|date"))
            p = new DateTimeProperty(name, datatypes().newXMLGregorianCalendar(text.trim()).toGregorianCalendar());
        else
            p = new StringProperty(name, text);
        String lang = property.getAttributeNS(XMLConstants.XML_NS_URI, "lang");
        // getAttributeNS gives an empty string for a missing xml:lang, which is stored as null so
        // writeTo omits the attribute.
        p.setLang(lang.length() == 0 ? null : lang);
        return p;
    }

    static DatatypeFactory datatypes()
    {
        try
        {
            // A new factory is created on every call.
            return DatatypeFactory.newInstance();
        }
        catch (DatatypeConfigurationException e)
        {
            // Wraps the checked exception so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    static GregorianCalendar gregorian(java.util.Calendar c)
    {
        // A GregorianCalendar is returned as is; any other Calendar is copied through its time
        // zone and instant.
        if (c instanceof GregorianCalendar)
            return (GregorianCalendar) c;
        GregorianCalendar g = new GregorianCalendar(c.getTimeZone());
        g.setTimeInMillis(c.getTimeInMillis());
        return g;
    }
}
