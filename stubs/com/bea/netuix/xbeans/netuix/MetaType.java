// Stand-in for the portal framework's parsed meta data type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <meta name=".." content=".." separator=".."/>} element. */
public class MetaType extends NetuixType
{
    MetaType(Element e)
    {
        super(e);
    }

    public String getName() { return attr("name"); }
    public String getContent() { return attr("content"); }
    public boolean isSetSeparator() { return isSet("separator"); }
    public String getSeparator() { return attr("separator"); }
}
