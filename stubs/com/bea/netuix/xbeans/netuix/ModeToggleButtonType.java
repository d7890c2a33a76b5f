// Stand-in for the portal framework's parsed mode button type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <mode name=".." contentUri=".." action=".." backingFile=".."/>} title bar button. */
public class ModeToggleButtonType extends ToggleButtonType
{
    ModeToggleButtonType(Element e)
    {
        super(e);
    }

    public String getName() { return attr("name"); }
    public String getContentUri() { return attr("contentUri"); }
    public String getAction() { return attr("action"); }
    public String getBackingFile() { return attr("backingFile"); }
}
