/*
 * Holds the request attribute key a portlet's returned interaction state is stored under; the
 * class cannot be instantiated.
 */
package com.bea.wsrp.ext.holders;

/**
 * Names the request attribute holding the state a portlet returns from an interaction (a Serializable carried in a WSRP extension).
 */
public final class InteractionResponseState
{
   /** Request attribute name of the state. */
   public static final String KEY = InteractionResponseState.class.getName();

   private InteractionResponseState()
   {
   }
}
