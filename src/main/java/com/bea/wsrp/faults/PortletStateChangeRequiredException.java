/*
 * Fault for an operation that needs to change the portlet's state when the consumer did not allow
 * such a change.
 */
package com.bea.wsrp.faults;

/**
 * WSRP fault PortletStateChangeRequired: the portlet must change its state, which the consumer did not allow.
 */
public class PortletStateChangeRequiredException extends WsrpFault
{
   private static final long serialVersionUID = 1L;

   public PortletStateChangeRequiredException(String message)
   {
      super(message);
   }
}
