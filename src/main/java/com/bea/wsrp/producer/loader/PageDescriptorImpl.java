/*
 * Holds the description built from a page file and keeps the inherited definition label equal to
 * that page's handle.
 */
package com.bea.wsrp.producer.loader;

import com.bea.wsrp.producer.descriptor.BaseEntityDescriptor;
import com.bea.wsrp.producer.descriptor.PageDescriptor;
import com.bea.wsrp.wlp.extensions.PageDescriptionDocument;

/**
 * A page loaded from a .page file. Its definition label is its page handle.
 */
class PageDescriptorImpl
        extends BaseEntityDescriptor
        implements PageDescriptor
{
    private PageDescriptionDocument pageDescription;

    public PageDescriptionDocument getPageDescription()
    {
        return pageDescription;
    }

    void setPageDescription(PageDescriptionDocument pageDescription)
    {
        this.pageDescription = pageDescription;
        // The label is read from the description each time one is set, so the label always follows
        // the current handle. The argument must not be null.
        this.definitionLabel = pageDescription.getPageDescription().getPageHandle();
    }
}
