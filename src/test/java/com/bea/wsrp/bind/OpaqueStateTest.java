/*
 * Checks that OpaqueState keeps per-mode, multi-valued parameters through toOpaqueForm and parse,
 * that clone gives an independent copy, and that a plain query string parses to parameters seen in
 * every mode.
 */
package com.bea.wsrp.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.bea.wsrp.model.markup.state.IOpaqueState;
import com.bea.wsrp.model.markup.state.OpaqueState;

/** Round-trips opaque navigational state through its opaque form. */
public class OpaqueStateTest
{
   @Test
   public void roundTripsThroughOpaqueForm() throws Exception
   {
      IOpaqueState state = new OpaqueState();
      // A value with a space, '?', '=' and '&', plus a non-ASCII value below, tests escaping in
      // the opaque form.
      state.setParameters("wsrp:view", "_next", Arrays.asList("/a b.jsp?x=1&y=2"));
      state.setParameters("wsrp:view", "multi", Arrays.asList("1", "\u00e9"));
      state.setParameters("wsrp:edit", "_next", Arrays.asList("/edit.jsp"));

      IOpaqueState copy = OpaqueState.parse(state.toOpaqueForm(), "UTF-8");
      // Re-encoding the parsed copy must give the identical string, so the form is stable.
      assertEquals(state.toOpaqueForm(), copy.toOpaqueForm());
      assertEquals(Arrays.asList("/a b.jsp?x=1&y=2"), copy.getParameter("wsrp:view", "_next"));
      assertEquals(Arrays.asList("1", "\u00e9"), copy.getParameter("wsrp:view", "multi"));
      assertEquals(Arrays.asList("/edit.jsp"), copy.getParameter("wsrp:edit", "_next"));
      assertTrue(copy.getParameter("wsrp:edit", "multi").isEmpty());

      IOpaqueState clone = (IOpaqueState) copy.clone();
      // Setting null clears the parameter in the clone only.
      clone.setParameters("wsrp:view", "_next", null);
      assertEquals(1, copy.getParameter("wsrp:view", "_next").size());
      assertTrue(clone.getParameter("wsrp:view", "_next").isEmpty());

      // a plain query string (interaction state) is seen in every mode
      IOpaqueState plain = OpaqueState.parse("_action=%2Fgo&k=v", "UTF-8");
      assertEquals("/go", plain.getParameter("wsrp:help", "_action").get(0));
      assertTrue(plain.iterator("wsrp:view").hasNext());
   }
}
