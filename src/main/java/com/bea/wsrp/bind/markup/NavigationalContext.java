/*
 * Holds navigational state in one of two forms, an opaque string or a decoded IOpaqueState, and
 * converts between them on demand; fromState records which form is authoritative.
 */
package com.bea.wsrp.bind.markup;

import com.bea.wsrp.model.markup.INavigationalContext;
import com.bea.wsrp.model.markup.state.IOpaqueState;
import com.bea.wsrp.model.markup.state.OpaqueState;

/**
 * The opaque navigational state of a request or an update response.
 */
class NavigationalContext implements INavigationalContext
{
   private String opaqueValue;
   private IOpaqueState decoded;
   /** true when the value is the opaque form of a state set on this context */
   private boolean fromState;

   NavigationalContext(String opaqueValue)
   {
      this.opaqueValue = opaqueValue;
   }

   public String getOpaqueValue()
   {
      // When a decoded state was set, the opaque string is produced from it on each read, so it
      // matches the state object as it is at call time.
      return fromState ? decoded.toOpaqueForm() : opaqueValue;
   }

   public void setOpaqueValue(String opaqueValue)
   {
      this.opaqueValue = opaqueValue;
      decoded = null;
      fromState = false;
   }

   public IOpaqueState getDecodedOpaqueValue()
   {
      if (decoded == null && opaqueValue != null)
         decoded = OpaqueState.parse(opaqueValue, "UTF-8");
      return decoded;
   }

   public void setDecodedOpaqueValue(IOpaqueState state)
   {
      decoded = state;
      opaqueValue = null;
      // Setting null clears both forms, so getOpaqueValue then returns null.
      fromState = state != null;
   }
}
