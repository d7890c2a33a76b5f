/*
 * Fault for parameters that contradict one another; it carries only a message, with no cause.
 */
package com.bea.wsrp.faults;

/**
 * WSRP fault InconsistentParameters: the request's parameters contradict each other.
 */
public class InconsistentParametersException extends WsrpFault
{
   private static final long serialVersionUID = 1L;

   public InconsistentParametersException(String message)
   {
      super(message);
   }
}
