/*
 * Fault raised when the requested user category is one the producer does not support.
 */
package com.bea.wsrp.faults;

/**
 * WSRP fault InvalidUserCategory: the user category is not supported.
 */
public class InvalidUserCategoryException extends WsrpFault
{
   private static final long serialVersionUID = 1L;

   public InvalidUserCategoryException(String message)
   {
      super(message);
   }
}
