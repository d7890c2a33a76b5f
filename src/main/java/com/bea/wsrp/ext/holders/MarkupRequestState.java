/*
 * Defines only the key for a getMarkup request's state attribute, taken from the class name so it
 * is unique to this class.
 */
package com.bea.wsrp.ext.holders;

/**
 * Names the request attribute holding a markup request's state, sent by the consumer with getMarkup (a Serializable carried in a WSRP extension).
 */
public final class MarkupRequestState
{
   /** Request attribute name of the state. */
   public static final String KEY = MarkupRequestState.class.getName();

   private MarkupRequestState()
   {
   }
}
