// Stand-in for the portal framework's parsed title bar button type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A title bar button element. */
public class ToggleButtonType extends NetuixType
{
    ToggleButtonType(Element e)
    {
        super(e);
    }
}
