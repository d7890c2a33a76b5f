// Stand-in for the portal framework's parsed .page type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import org.w3c.dom.Element;

/**
 * A {@code <page definitionLabel=".." title=".." description=".." offerRemote="..">} element with
 * {@code <meta>} children and {@code <portletInstance portletUri="/x.portlet" instanceLabel=".."/>}
 * elements at any depth.
 */
public class PageType extends NetuixType
{
    PageType(Element e)
    {
        super(e);
    }

    public String getDefinitionLabel() { return attr("definitionLabel"); }
    public String getTitle() { return attr("title"); }
    public String getDescription() { return attr("description"); }
    public boolean isSetOfferRemote() { return isSet("offerRemote"); }
    public boolean getOfferRemote() { return bool("offerRemote", false); }
    public MetaType[] getMetaArray() { return array(MetaType.class, "meta"); }
    /** All portlet instances of the page's layout, in document order. */
    public PortletInstanceType[] getPortletInstanceArray()
    {
        org.w3c.dom.NodeList list = element.getElementsByTagNameNS("*", "portletInstance");
        PortletInstanceType[] result = new PortletInstanceType[list.getLength()];
        for (int i = 0; i < result.length; i++)
            result[i] = new PortletInstanceType((Element) list.item(i));
        return result;
    }

    /** A portlet placed on a page, named by the path of its {@code .portlet} file. */
    public static class PortletInstanceType extends NetuixType
    {
        PortletInstanceType(Element e)
        {
            super(e);
        }

        /** The web-app path of the {@code .portlet} file ({@code portletUri}, else {@code contentUri}). */
        public String getPortletUri() { return isSet("portletUri") ? attr("portletUri") : attr("contentUri"); }
    }
}
