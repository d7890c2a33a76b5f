/*
 * Fault telling the consumer its cookie is no longer valid, so it must call initCookie again.
 */
package com.bea.wsrp.faults;

/**
 * WSRP fault InvalidCookie: the consumer must call initCookie again.
 */
public class InvalidCookieException extends WsrpFault
{
   private static final long serialVersionUID = 1L;

   public InvalidCookieException(String message)
   {
      super(message);
   }
}
