/*
 * Reads a WSRP interactionParams element into a value object. The constructor pulls out the state
 * change, the opaque interaction state, the form parameters, the upload contexts and a
 * deserialized request-state extension once, and the getters return those fields. Form parameters
 * and MIME attributes both go through namedStrings, which groups repeated NamedString children by
 * name in document order; UploadContext calls it too. The decoded interaction state is not cached:
 * it is parsed again on every call.
 */
package com.bea.wsrp.bind.markup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.model.markup.IInteractionParams;
import com.bea.wsrp.model.markup.IUploadContext;
import com.bea.wsrp.model.markup.PortletStateChange;
import com.bea.wsrp.model.markup.state.IOpaqueState;
import com.bea.wsrp.model.markup.state.OpaqueState;

/**
 * WSRP interactionParams; the interaction request state is an interactionRequestState extension.
 */
class InteractionParams implements IInteractionParams
{
   private final PortletStateChange portletStateChange;
   private final String interactionState;
   /**
    * A LinkedHashMap keeps parameter names in the order they first appear in the request.
    */
   private final Map<String, String[]> formParameters = new LinkedHashMap<String, String[]>();
   private final List<IUploadContext> uploadContexts = new ArrayList<IUploadContext>();
   private final Serializable interactionRequestState;

   InteractionParams(Element params)
   {
      portletStateChange = PortletStateChange.parse(Dom.text(params, "portletStateChange"));
      interactionState = Dom.text(params, "interactionState");
      // Each name's collected values become an array, so a=1 followed by a=2 yields a -> {"1",
      // "2"}.
      for (Map.Entry<String, List<String>> entry : namedStrings(params, "formParameters").entrySet())
         formParameters.put(entry.getKey(), entry.getValue().toArray(new String[0]));
      for (Element upload : Dom.children(params, "uploadContexts"))
         uploadContexts.add(new UploadContext(upload));
      interactionRequestState = Dom.readObject(params, "interactionRequestState");
   }

   /** @return the values of the NamedString children (name attribute, value child) by name */
   static Map<String, List<String>> namedStrings(Element parent, String localName)
   {
      Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
      for (Element named : Dom.children(parent, localName))
      {
         String name = named.getAttribute("name");
         // A repeated name reuses its existing list, so its values accumulate instead of replacing
         // earlier ones.
         List<String> values = map.get(name);
         if (values == null)
            map.put(name, values = new ArrayList<String>());
         String value = Dom.text(named, "value");
         // A NamedString with no value child is kept as an empty string, so each name has one
         // value per element.
         values.add(value == null ? "" : value);
      }
      return map;
   }

   public PortletStateChange getPortletStateChange()
   {
      return portletStateChange;
   }

   public String getInteractionState()
   {
      return interactionState;
   }

   public IOpaqueState getDecodedInteractionState(String encoding)
   {
      // Parses with the caller's encoding on every call; a missing interaction state yields null
      // rather than an empty state.
      return interactionState == null ? null : OpaqueState.parse(interactionState, encoding);
   }

   public Map<String, String[]> getFormParameters()
   {
      return formParameters;
   }

   public List<IUploadContext> getUploadContexts()
   {
      return uploadContexts;
   }

   public Serializable getInteractionRequestState()
   {
      return interactionRequestState;
   }
}
