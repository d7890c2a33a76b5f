/*
 * Parses a setPortletProperties body. The superclasses read the portlet and shared contexts, then
 * the propertyList child is read as a map from each property name to all its string values, plus a
 * list of names to reset.
 */
package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.property.AbstractProperty;
import com.bea.wsrp.model.property.IProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * setPortletProperties request: the contexts and the propertyList, read as the values of each
 * property name (in order) and the names to reset.
 */
public class SetPortletPropertiesRequest extends PortletRequest
{
    private final Map<String, List<String>> properties = new LinkedHashMap<String, List<String>>();
    private final List<String> resetProperties = new ArrayList<String>();

    public SetPortletPropertiesRequest(Element body)
    {
        super(body);
        Element list = Dom.child(body, "propertyList");
        for (Element e : Dom.children(list, "properties"))
        {
            IProperty property = AbstractProperty.read(e);
            // Several properties elements may share a name, and their values collect in one list
            // in document order; name a with values 1 then 2 gives a -> [1, 2].
            List<String> values = properties.get(property.getName());
            if (values == null)
                properties.put(property.getName(), values = new ArrayList<String>());
            values.add(property.getStringValue());
        }
        for (Element e : Dom.children(list, "resetProperties"))
            resetProperties.add(AbstractProperty.read(e).getName());
    }

    public Map<String, List<String>> getProperties()
    {
        return properties;
    }

    public List<String> getResetProperties()
    {
        return resetProperties;
    }
}
