/*
 * Reads a getRenderDependencies body exactly as a getMarkup body and adds no fields of its own.
 */
package com.bea.wsrp.bind.markup;

import org.w3c.dom.Element;

/**
 * A getRenderDependencies request (extension types); it has the children of a getMarkup request.
 */
public class GetRenderDependenciesRequest extends GetMarkupRequest
{
   /** @param body a getRenderDependencies body element */
   public GetRenderDependenciesRequest(Element body)
   {
      super(body);
   }
}
