/*
 * A checked exception that carries only a text message describing the reference that could not be
 * resolved.
 */
package com.bea.wsrp.producer.descriptor;

/**
 * A book refers to a page or book that is not offered.
 */
public class UnableToResolveException extends Exception
{
   public UnableToResolveException(String message)
   {
      super(message);
   }
}
