/*
 * Parses a performBlockingInteraction body: the superclass constructor reads the shared getMarkup
 * children, then this class reads interactionParams.
 */
package com.bea.wsrp.bind.markup;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.model.markup.IInteractionParams;

/**
 * A performBlockingInteraction request: the getMarkup children plus interactionParams.
 */
public class PerformBlockingInteractionRequest extends GetMarkupRequest
{
   private final IInteractionParams interactionParams;

   /** @param body a performBlockingInteraction body element */
   public PerformBlockingInteractionRequest(Element body)
   {
      super(body);
      // Runs after super(body), which handles the rest of the body.
      interactionParams = new InteractionParams(Dom.child(body, "interactionParams"));
   }

   public IInteractionParams getInteractionParams()
   {
      return interactionParams;
   }
}
