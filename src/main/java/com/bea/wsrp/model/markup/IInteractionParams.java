/*
 * Read-only view of what a performBlockingInteraction request carries: the state-change
 * permission, the interaction state, form parameters, uploads and the extension request state. The
 * interaction state can be read raw or decoded. Decoding needs the caller to supply the URL
 * encoding, and gives null when there is no state.
 */
package com.bea.wsrp.model.markup;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import com.bea.wsrp.model.markup.state.IOpaqueState;

/**
 * WSRP interactionParams of a performBlockingInteraction request.
 */
public interface IInteractionParams
{
   PortletStateChange getPortletStateChange();

   /** @return the raw interaction state, or null */
   String getInteractionState();

   /** @return the interaction state parsed with the given URL encoding, or null if none */
   IOpaqueState getDecodedInteractionState(String encoding);

   /** @return form parameters by name, never null */
   Map<String, String[]> getFormParameters();

   /** @return the uploads, never null */
   List<IUploadContext> getUploadContexts();

   /** @return the interaction request state extension, or null */
   Serializable getInteractionRequestState();
}
