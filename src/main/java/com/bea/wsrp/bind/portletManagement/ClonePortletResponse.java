package com.bea.wsrp.bind.portletManagement;

/**
 * clonePortletResponse: the new clone's portlet context.
 */
public class ClonePortletResponse extends PortletContextResponse
{
}
