// Stand-in for the portal framework's XML object type (host code, not part of this project).
package com.bea.xml;

import org.w3c.dom.Node;

/** An object backed by a piece of parsed XML. */
public interface XmlObject
{
    /** Returns a deep copy, detached from its document position. */
    XmlObject copy();

    /** Returns the DOM node this object reads. */
    Node getDomNode();
}
