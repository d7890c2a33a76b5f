/*
 * Collects property descriptions in the order they are added and writes them all under one
 * modelDescription element.
 */
package com.bea.wsrp.bind.portletManagement;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.model.IPropertyDescription;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * getPortletPropertyDescriptionResponse: a modelDescription holding one propertyDescriptions
 * element per described property.
 */
public class GetPortletPropertyDescriptionResponse implements IMarshallable
{
    private final List<IPropertyDescription> descriptions = new ArrayList<IPropertyDescription>();

    public GetPortletPropertyDescriptionResponse()
    {
    }

    public void addPropertyDescription(IPropertyDescription description)
    {
        descriptions.add(description);
    }

    public void writeTo(Element parent)
    {
        // modelDescription is written even when no descriptions were added, which gives an empty
        // element.
        Element model = Dom.add(parent, "modelDescription");
        // Each description is cast to IMarshallable, so an implementation without it fails with a
        // ClassCastException at write time.
        for (IPropertyDescription description : descriptions)
            ((IMarshallable) description).writeTo(Dom.add(model, "propertyDescriptions"));
    }
}
