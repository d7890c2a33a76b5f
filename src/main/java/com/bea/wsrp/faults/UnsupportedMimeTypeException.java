/*
 * Fault raised when none of the mime types the consumer accepts can be produced by the portlet.
 */
package com.bea.wsrp.faults;

/**
 * WSRP fault UnsupportedMimeType: the portlet supports none of the requested mime types.
 */
public class UnsupportedMimeTypeException extends WsrpFault
{
   private static final long serialVersionUID = 1L;

   public UnsupportedMimeTypeException(String message)
   {
      super(message);
   }
}
