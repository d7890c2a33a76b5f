// Stand-in for the portal framework's XML object type (host code, not part of this project).
package com.bea.xml;

/** An object backed by a piece of parsed XML. */
public interface XmlObject
{
}
