// Stand-in for the portal framework's parsed-XML base type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import com.bea.xml.XmlObject;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A view of one element of a {@code .portlet}, {@code .book} or {@code .page} file: attributes and
 * child elements are read by local name, whatever their namespace (the file format is described on
 * {@link com.bea.netuix.poller.FilePoller}). {@link #wrap} picks the type for an element name.
 */
public class NetuixType implements XmlObject
{
    protected final Element element;

    protected NetuixType(Element element)
    {
        this.element = element;
    }

    /** Returns the typed view of an element, chosen by its local name. */
    public static NetuixType wrap(Element e)
    {
        String n = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
        switch (n)
        {
            case "portlet": return new PortletType(e);
            case "javaPortlet": return new JavaPortletType(e);
            case "book": return new BookType(e);
            case "page": return new PageType(e);
            case "portletInstance": return new PageType.PortletInstanceType(e);
            case "strutsContent": return new StrutsContentType(e);
            case "pageflowContent": return new PageflowContentType(e);
            case "jspContent": return new JspContentType(e);
            case "facesContent": return new FacesContentType(e);
            case "facesEvents": return new FacesEventsType(e);
            case "facesEvent": return new FacesEventType(e);
            case "meta": return new MetaType(e);
            case "titlebar": return new AbstractPortletType.TitlebarType(e);
            case "minimize": return new MinimizeType(e);
            case "maximize": return new MaximizeType(e);
            case "delete": return new DeleteType(e);
            case "edit": return new EditType(e);
            case "help": return new HelpType(e);
            case "mode": return new ModeToggleButtonType(e);
            case "handleEvent": return new HandleGenericEventType(e);
            case "handleCustomEvent": return new HandleCustomEventType(e);
            case "handlePageFlowEvent": return new HandlePageFlowEventType(e);
            case "handleStrutsEvent": return new HandleStrutsEventType(e);
            case "handleFacesEvent": return new HandleFacesEventType(e);
            case "handlePortalEvent": return new HandlePortalEventType(e);
            case "invokePageFlowAction": return new InvokePageFlowActionType(e);
            case "changeWindowState": case "changeWindowMode": case "fireEvent": case "fireCustomEvent":
                return new HandleEventType.ActionType(e);
            default: return new NetuixType(e);
        }
    }

    public XmlObject copy()
    {
        return wrap((Element) element.cloneNode(true));
    }

    public Node getDomNode()
    {
        return element;
    }

    /** The attribute's value, or null when it is absent. */
    protected String attr(String name)
    {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    protected boolean isSet(String name)
    {
        return element.hasAttribute(name);
    }

    /** A boolean attribute ("true" or "1" is true), or the default when absent. */
    protected boolean bool(String name, boolean dflt)
    {
        String v = attr(name);
        return v == null ? dflt : "true".equals(v.trim()) || "1".equals(v.trim());
    }

    protected BigInteger integer(String name)
    {
        String v = attr(name);
        return v == null ? null : new BigInteger(v.trim());
    }

    /** A space separated list attribute, or null when absent. */
    protected List<String> list(String name)
    {
        String v = attr(name);
        return v == null ? null : new ArrayList<String>(Arrays.asList(v.trim().split("\\s+")));
    }

    protected void set(String name, String value)
    {
        element.setAttribute(name, value);
    }

    /** The child elements with one of the given local names, in document order. */
    protected List<Element> children(String... names)
    {
        List<Element> result = new ArrayList<Element>();
        List<String> wanted = Arrays.asList(names);
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && wanted.contains(n.getLocalName() != null ? n.getLocalName() : n.getNodeName()))
                result.add((Element) n);
        return result;
    }

    /** The typed views of the children with the given local names. */
    @SuppressWarnings("unchecked")
    protected <T> T[] array(Class<T> type, String... names)
    {
        List<Element> list = children(names);
        T[] result = (T[]) Array.newInstance(type, list.size());
        for (int i = 0; i < result.length; i++)
            result[i] = type.cast(wrap(list.get(i)));
        return result;
    }

    /** The typed view of the first child with the given local name, or null. */
    protected <T> T child(Class<T> type, String name)
    {
        List<Element> list = children(name);
        return list.isEmpty() ? null : type.cast(wrap(list.get(0)));
    }

    /** Appends a new child element in this element's namespace and returns its typed view. */
    protected <T> T addChild(Class<T> type, String name)
    {
        String prefix = element.getPrefix();
        Element e = element.getOwnerDocument().createElementNS(element.getNamespaceURI(),
            prefix == null ? name : prefix + ":" + name);
        element.appendChild(e);
        return type.cast(wrap(e));
    }

    /**
     * Unlike XMLBeans objects, whose toString gives the element's XML text, this stub gives only a
     * start tag with the element's name and its definitionLabel attribute. When that attribute is
     * absent, the tag shows it as an empty value, because getAttribute gives an empty string for a
     * missing attribute.
     */
    public String toString()
    {
        return "<" + element.getNodeName() + " definitionLabel=\"" + element.getAttribute("definitionLabel") + "\">";
    }
}
