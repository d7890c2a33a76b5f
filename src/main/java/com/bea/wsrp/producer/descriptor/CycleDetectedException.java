/*
 * Signals that resolving a book reached a book that was already being resolved.
 */
package com.bea.wsrp.producer.descriptor;

/**
 * A book contains itself, directly or through the books it contains.
 */
public class CycleDetectedException extends Exception
{
   public CycleDetectedException(String message)
   {
      super(message);
   }
}
