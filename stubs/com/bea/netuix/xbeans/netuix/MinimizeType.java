// Stand-in for the portal framework's parsed minimize button type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <minimize/>} title bar button. */
public class MinimizeType extends ToggleButtonType
{
    MinimizeType(Element e)
    {
        super(e);
    }
}
