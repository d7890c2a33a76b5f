/*
 * Fault raised when a request leaves out a parameter that the operation requires.
 */
package com.bea.wsrp.faults;

/**
 * WSRP fault MissingParameters: a required parameter is missing.
 */
public class MissingParametersException extends WsrpFault
{
   private static final long serialVersionUID = 1L;

   public MissingParametersException(String message)
   {
      super(message);
   }
}
