// Stand-in for the portal framework's parsed maximize button type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <maximize/>} title bar button. */
public class MaximizeType extends ToggleButtonType
{
    MaximizeType(Element e)
    {
        super(e);
    }
}
