/*
 * Checked IOException subclass at the root of the fault hierarchy, so code that catches
 * IOException also catches every WSRP fault.
 */
package com.bea.wsrp.faults;

import java.io.IOException;

/**
 * A failure while processing a WSRP message; the base of all WSRP faults.
 */
public class TransportException extends IOException
{
   private static final long serialVersionUID = 1L;

   public TransportException(String message)
   {
      super(message);
   }

   public TransportException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
