/*
 * Exposes the portlet context of any request binding that carries one.
 */
package com.bea.wsrp.bind;

import com.bea.wsrp.model.IPortletContext;

/**
 * A request that carries a portletContext.
 */
public interface IPortletContextHolder
{
   IPortletContext getPortletContext();
}
