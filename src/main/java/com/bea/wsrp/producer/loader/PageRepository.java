/*
 * Keeps page descriptors under their labels and gives out separate copies of the enabled pages.
 */
package com.bea.wsrp.producer.loader;

import com.bea.wsrp.producer.descriptor.PageDescriptor;
import com.bea.wsrp.wlp.extensions.PageDescriptionDocument;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * The offered pages, keyed by definition label.
 */
public class PageRepository extends EntityRepository<PageDescriptor>
{
    private static final PageRepository instance = new PageRepository();

    private PageRepository()
    {
    }

    public static PageRepository getInstance()
    {
        return instance;
    }

    /** Copies of the enabled pages' descriptions, so callers may change them. */
    public List<PageDescriptionDocument> getPageDescriptions(ServletContext servletContext)
    {
        List<PageDescriptionDocument> pages = new ArrayList<PageDescriptionDocument>();
        for (PageDescriptor page : getAll())
        {
            // A page without a description is left out, and copy makes a deep XmlBeans copy, so
            // changes to a returned page never reach the stored one.
            if (page.isEnabled() && page.getPageDescription() != null)
                pages.add((PageDescriptionDocument) page.getPageDescription().copy());
        }
        return pages;
    }
}
