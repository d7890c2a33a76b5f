/*
 * Holds the optional updateResponse of a handleEvents response and writes it when one was added.
 */
package com.bea.wsrp.bind.markup;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.model.markup.IUpdateResponse;

/**
 * A handleEvents response: its updateResponse, if any.
 */
public class HandleEventsResponse implements IMarshallable
{
   private UpdateResponse updateResponse;

   public IUpdateResponse addUpdateResponse()
   {
      updateResponse = new UpdateResponse();
      return updateResponse;
   }

   public IUpdateResponse getUpdateResponse()
   {
      return updateResponse;
   }

   public void writeTo(Element parent)
   {
      // Without addUpdateResponse the response element is left empty; a second add replaces the
      // first.
      if (updateResponse != null)
         updateResponse.writeTo(Dom.add(parent, "updateResponse"));
   }
}
