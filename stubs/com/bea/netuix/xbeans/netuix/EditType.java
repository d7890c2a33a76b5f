// Stand-in for the portal framework's parsed edit mode button type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <edit contentUri=".." action=".."/>} title bar button. */
public class EditType extends ModeToggleButtonType
{
    EditType(Element e)
    {
        super(e);
    }
}
