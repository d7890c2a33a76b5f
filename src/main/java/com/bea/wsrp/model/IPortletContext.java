/*
 * Portlet context view: the handle can be read and replaced, and the first extension element can
 * be read as a name and a list of text values.
 */
package com.bea.wsrp.model;

import java.util.List;

/**
 * A WSRP portletContext: the portlet handle, plus the first extension element it carries.
 */
public interface IPortletContext
{
   String getPortletHandle();

   void setPortletHandle(String portletHandle);

   /** @return local name of the first extension element, or null */
   String getExtensionName();

   /** @return text values of the first extension element's children (or of itself), never null */
   List<String> getExtensionValues();
}
