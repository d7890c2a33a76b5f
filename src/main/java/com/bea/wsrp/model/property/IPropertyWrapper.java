package com.bea.wsrp.model.property;

import java.util.List;

/**
 * An ordered list of properties, written as one element holding a WSRP property per entry.
 */
public interface IPropertyWrapper
{
    void addProperty(IProperty property);

    List<IProperty> getProperties();
}
