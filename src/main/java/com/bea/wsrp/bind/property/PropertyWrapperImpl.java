/*
 * Collects properties and writes each as a properties element. The properties go inside a wrapper
 * element named by elementName, or directly into the parent when the name is null. Properties that
 * are not AbstractProperty instances are converted through AbstractProperty.of before writing.
 */
package com.bea.wsrp.bind.property;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.model.property.IProperty;
import com.bea.wsrp.model.property.IPropertyWrapper;
import com.bea.wsrp.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A list of properties written as one wrapper element holding a "properties" element per
 * property; with no wrapper name the properties go straight into the parent (a WSRP PropertyList).
 * Inside an extensions element the wrapper is in the extension types namespace.
 */
public class PropertyWrapperImpl implements IPropertyWrapper, IMarshallable
{
    private final String elementName;
    private final List<IProperty> properties = new ArrayList<IProperty>();

    public PropertyWrapperImpl(String elementName)
    {
        this.elementName = elementName;
    }

    public void addProperty(IProperty property)
    {
        properties.add(property);
    }

    public void writeTo(Element parent)
    {
        Element list = parent;
        // Under an extensions element, the wrapper is created in the extension types namespace
        // with the Dom.EXT_PREFIX prefix instead of through Dom.add.
        if (elementName != null && "extensions".equals(parent.getLocalName()))
            list = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(
                Constants.Namespaces.EXT_V1_TYPES, Dom.EXT_PREFIX + ':' + elementName));
        else if (elementName != null)
            list = Dom.add(parent, elementName);
        // Properties are written in the order they were added; an empty list leaves only the
        // wrapper, or nothing at all when there is no wrapper name.
        for (IProperty property : properties)
            AbstractProperty.of(property).writeTo(Dom.add(list, "properties"));
    }
}
