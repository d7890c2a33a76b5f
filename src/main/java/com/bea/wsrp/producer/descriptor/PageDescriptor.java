/*
 * Adds, to the shared entity accessors, access to the page's parsed page description document.
 */
package com.bea.wsrp.producer.descriptor;

import com.bea.wsrp.wlp.extensions.PageDescriptionDocument;

/**
 * A loaded page and its description.
 */
public interface PageDescriptor extends EntityDescriptor
{
   PageDescriptionDocument getPageDescription();
}
