/*
 * The contract DotPortletListener and Bootstrap rely on: init runs once per application before any
 * file is read, getHandledTypes picks which parsed files reach parsePortlet, and a null result
 * keeps a portlet out of the repository.
 */
package com.bea.wsrp.producer.loader;

import com.bea.netuix.xbeans.netuix.AbstractPortletType;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Turns a parsed portlet definition into a portlet descriptor.
 */
public interface PortletLoader
{
    /**
     * Bootstrap calls this before the poller starts, so a ServletException here stops the
     * bootstrap before any listener is registered.
     */
    void init(ServletContext servletContext) throws ServletException;

    /** Class names of the parsed portlet types this loader reads. */
    String[] getHandledTypes();

    /** The descriptor, or null when the portlet is not offered to consumers. */
    PortletDescriptor parsePortlet(String path, AbstractPortletType portlet, ServletContext servletContext);
}
