/*
 * Defines parameter storage split by portlet mode, in which a read in one mode also sees the
 * parameters kept without a mode, and whose text form OpaqueState.parse turns back into a state;
 * JspPortletAdapter and FacesPortletState keep their navigational state through it.
 */
package com.bea.wsrp.model.markup.state;

import java.util.Iterator;
import java.util.List;

/**
 * Opaque portlet state (navigational or interaction state): parameters kept per portlet mode.
 * Parameters stored without a mode are seen in every mode.
 */
public interface IOpaqueState extends Cloneable
{
   /** @return names of the parameters visible in the mode */
   Iterator<String> iterator(String mode);

   /** @return the values of the parameter in the mode, an empty list if it has none */
   List<String> getParameter(String mode, String name);

   /** Replaces the values of the parameter in the mode; null or empty values remove it. */
   void setParameters(String mode, String name, List<String> values);

   /** @return the state as a string that {@link OpaqueState#parse} reads back */
   String toOpaqueForm();

   Object clone() throws CloneNotSupportedException;
}
