/*
 * Builds a page's description for consumers from the parsed .page, and lends fill and setText to
 * BookParser for inline pages and book texts. Portlet instances are looked up in PortletRepository
 * by their portlet URI, so the portlets must already be loaded when a page is parsed. The locale
 * tag is read from the JVM default once, when the class loads, so a later change to the default
 * does not change it.
 */
package com.bea.wsrp.producer.loader;

import com.bea.netuix.xbeans.netuix.PageType;
import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.util.XmlUtils;
import com.bea.wsrp.wlp.extensions.LocalizedString;
import com.bea.wsrp.wlp.extensions.PageDescriptionType;

import java.util.Locale;

import javax.servlet.ServletContext;

/**
 * Builds the offered description of a page from the framework's parsed .page: its definition
 * label as handle, its title (the label when it has none), its description, and the handles of
 * the offered portlets its portlet instances show. Instances of portlets that are not offered are
 * left out.
 */
public final class PageParser
{
    private static final Debug debug = Debug.getInstance(PageParser.class);

    /** The JVM default locale when the class loads, in xml:lang form; all texts are tagged with it. */
    static final String locale = XmlUtils.localeToXmlString(Locale.getDefault());

    private PageParser()
    {
    }

    public static PageDescriptionType parse(String filePath, PageType pageType, ServletContext servletContext)
    {
        PageDescriptionType page = PageDescriptionType.Factory.newInstance();
        fill(page, filePath, pageType);
        return page;
    }

    static void fill(PageDescriptionType page, String filePath, PageType pageType)
    {
        page.setPageHandle(pageType.getDefinitionLabel());
        setText(page.addNewTitle(), pageType.getTitle() != null ? pageType.getTitle() : pageType.getDefinitionLabel());
        if (pageType.getDescription() != null)
            setText(page.addNewDescription(), pageType.getDescription());
        // Handles are added in instance order, and a portlet shown twice on the page appears
        // twice.
        for (PageType.PortletInstanceType instance : pageType.getPortletInstanceArray())
        {
            // findByPath tries the URI as a handle first, then as the path a portlet was loaded
            // from.
            PortletDescriptor portlet = PortletRepository.getInstance().findByPath(instance.getPortletUri());
            if (portlet != null)
                page.addPortletHandle(portlet.getPortletHandle());
            else if (debug.ON)
                debug.out("Page " + filePath + ": portlet " + instance.getPortletUri() + " is not offered");
        }
    }

    static void setText(LocalizedString text, String value)
    {
        text.setValue(value);
        text.setLang(locale);
    }
}
