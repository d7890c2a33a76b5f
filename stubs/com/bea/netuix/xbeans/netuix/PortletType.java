// Stand-in for the portal framework's parsed .portlet type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A {@code <portlet>} element. */
public class PortletType extends AbstractPortletType
{
    protected PortletType(Element e)
    {
        super(e);
    }

    /** Creates portlets. */
    public static final class Factory
    {
        /** A new portlet element in an empty document. */
        public static PortletType newInstance()
        {
            try
            {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                Document d = f.newDocumentBuilder().newDocument();
                Element e = d.createElementNS(null, "portlet");
                d.appendChild(e);
                return new PortletType(e);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
