// Stand-in for the portal framework's parsed Java portlet type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/** A {@code <javaPortlet>} element. */
public class JavaPortletType extends PortletType
{
    JavaPortletType(Element e)
    {
        super(e);
    }
}
