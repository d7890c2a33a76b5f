/*
 * Holds the navigational state in two linked forms: the opaque string and its decoded
 * IOpaqueState. Setting the decoded state replaces the opaque string with that state's encoded
 * form.
 */
package com.bea.wsrp.model.markup;

import com.bea.wsrp.model.markup.state.IOpaqueState;

/**
 * The opaque navigational state (v1 navigationalState, v2 navigationalContext/opaqueValue).
 */
public interface INavigationalContext
{
   String getOpaqueValue();

   void setOpaqueValue(String opaqueValue);

   /** @return the opaque value parsed into a state, or null if there is no value */
   IOpaqueState getDecodedOpaqueValue();

   /** Sets the state; the opaque value becomes its opaque form. */
   void setDecodedOpaqueValue(IOpaqueState state);
}
