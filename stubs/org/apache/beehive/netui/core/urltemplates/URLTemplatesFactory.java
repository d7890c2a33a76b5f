// Stand-in for the page-flow library's URL template registry (unserved library, small working replacement).
package org.apache.beehive.netui.core.urltemplates;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The URL templates of a web application, read by {@link #load} from
 * {@code /WEB-INF/beehive-url-template-config.xml}: {@code <url-template>} elements (children or
 * attributes {@code name}, {@code value}) and {@code <url-template-ref-group name>} elements
 * holding {@code <url-template-ref>} entries ({@code key}, {@code template-name}); element names
 * ending in {@code template-ref-group} / {@code template-ref} are accepted, in any namespace.
 */
public class URLTemplatesFactory
{
    public static final String CONFIG_FILE = "/WEB-INF/beehive-url-template-config.xml";
    private static final String ATTR = URLTemplatesFactory.class.getName();

    private final Map<String, String> templates = new HashMap<String, String>();
    private final Map<String, Map<String, String>> groups = new HashMap<String, Map<String, String>>();

    /** The factory registered for a web application, or null. */
    public static URLTemplatesFactory getURLTemplatesFactory(ServletContext servletContext)
    {
        return (URLTemplatesFactory) servletContext.getAttribute(ATTR);
    }

    public static void initServletContext(ServletContext servletContext, URLTemplatesFactory factory)
    {
        servletContext.setAttribute(ATTR, factory);
    }

    /** Reads the templates file; a missing file leaves the factory empty. */
    public void load(ServletContext servletContext)
    {
        try
        {
            InputStream in = servletContext.getResourceAsStream(CONFIG_FILE);
            if (in == null)
                return;
            try
            {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                NodeList all = f.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "*");
                for (int i = 0; i < all.getLength(); i++)
                {
                    Element e = (Element) all.item(i);
                    String local = e.getLocalName();
                    if (local.equals("url-template"))
                        templates.put(value(e, "name"), value(e, "value"));
                    else if (local.endsWith("template-ref-group"))
                    {
                        Map<String, String> refs = new HashMap<String, String>();
                        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                            if (n instanceof Element && n.getLocalName().endsWith("template-ref"))
                                refs.put(value((Element) n, "key"), value((Element) n, "template-name"));
                        groups.put(value(e, "name"), refs);
                    }
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot read " + CONFIG_FILE + ": " + e.getMessage(), e);
        }
    }

    /** A child element's trimmed text, or else the attribute of that name. */
    private static String value(Element e, String name)
    {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(n.getLocalName()))
                return n.getTextContent().trim();
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** A new template object for a template name, or null when there is none. */
    public URLTemplate getURLTemplate(String name)
    {
        String value = templates.get(name);
        return value == null ? null : new URLTemplate(value, name);
    }

    /** The template name a group maps a key to, or null. */
    public String getTemplateNameByRef(String refGroupName, String key)
    {
        Map<String, String> refs = groups.get(refGroupName);
        return refs == null ? null : refs.get(key);
    }
}
