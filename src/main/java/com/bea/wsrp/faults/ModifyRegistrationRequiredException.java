package com.bea.wsrp.faults;

/**
 * WSRP fault ModifyRegistrationRequired: the consumer must modify its registration first.
 */
public class ModifyRegistrationRequiredException extends WsrpFault
{
   private static final long serialVersionUID = 1L;

   public ModifyRegistrationRequiredException(String message)
   {
      super(message);
   }

   public ModifyRegistrationRequiredException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
