/*
 * Collects properties in the order they are added.
 */
package com.bea.wsrp.model.property;

/**
 * An ordered list of properties, written as one element holding a WSRP property per entry.
 */
public interface IPropertyWrapper
{
    void addProperty(IProperty property);
}
