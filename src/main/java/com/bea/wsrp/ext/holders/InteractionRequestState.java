/*
 * Holds the request attribute key for the state a consumer sends with performBlockingInteraction;
 * the private constructor blocks instances.
 */
package com.bea.wsrp.ext.holders;

/**
 * Names the request attribute holding an interaction request's state, sent by the consumer with performBlockingInteraction (a Serializable carried in a WSRP extension).
 */
public final class InteractionRequestState
{
   /** Request attribute name of the state. */
   public static final String KEY = InteractionRequestState.class.getName();

   private InteractionRequestState()
   {
   }
}
