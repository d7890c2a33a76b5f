package com.bea.wsrp.bind;

import org.w3c.dom.Element;

/**
 * A binding object that writes itself as WSRP XML.
 */
public interface IMarshallable
{
   /**
    * Appends this object's child elements into the parent, in the parent's namespace.
    *
    * @param parent the element this object's content goes into
    */
   void writeTo(Element parent);
}
