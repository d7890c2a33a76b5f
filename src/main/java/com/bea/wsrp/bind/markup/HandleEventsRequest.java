/*
 * Reads a handleEvents body as a getMarkup body plus its eventParams.
 */
package com.bea.wsrp.bind.markup;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.model.markup.IEventParams;

/**
 * A handleEvents request (WSRP 2.0 or extension types): the getMarkup children plus eventParams.
 */
public class HandleEventsRequest extends GetMarkupRequest
{
   private final IEventParams eventParams;

   /** @param body a handleEvents body element */
   public HandleEventsRequest(Element body)
   {
      super(body);
      // super has already parsed markupParams, whose mode becomes the default when eventParams
      // names none.
      eventParams = new EventParams(Dom.child(body, "eventParams"), getMarkupParams().getMode());
   }

   public IEventParams getEventParams()
   {
      return eventParams;
   }
}
