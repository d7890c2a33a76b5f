// Stand-in for the portal framework's parsed help mode button type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <help contentUri=".." action=".."/>} title bar button. */
public class HelpType extends ModeToggleButtonType
{
    HelpType(Element e)
    {
        super(e);
    }
}
