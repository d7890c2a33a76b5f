// Stand-in for the portal framework's parsed delete button type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <delete/>} title bar button. */
public class DeleteType extends ToggleButtonType
{
    DeleteType(Element e)
    {
        super(e);
    }
}
