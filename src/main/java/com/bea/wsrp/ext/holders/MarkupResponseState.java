/*
 * Defines only the key for the state a portlet returns with its markup; the constructor is
 * private.
 */
package com.bea.wsrp.ext.holders;

/**
 * Names the request attribute holding the state a portlet returns with its markup (a Serializable carried in a WSRP extension).
 */
public final class MarkupResponseState
{
   /** Request attribute name of the state. */
   public static final String KEY = MarkupResponseState.class.getName();

   private MarkupResponseState()
   {
   }
}
