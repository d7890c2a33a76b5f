/*
 * Pairs the markup response being built with a content type that can be set later. The response
 * reference is fixed when the object is constructed, and subclasses add their own fields.
 */
package com.bea.wsrp.producer.handlers;

import com.bea.wsrp.bind.markup.GetMarkupResponse;

/**
 * State a portlet adapter keeps between preparing a markup response and rendering into it.
 * Adapters subclass it to carry their own data.
 */
public class RenderState
{
  private final GetMarkupResponse getMarkupResponse;

  /**
   * Null until setResponseContentType is called.
   */
  private String responseContentType;

  public RenderState(GetMarkupResponse getMarkupResponse)
  {
    this.getMarkupResponse = getMarkupResponse;
  }

  public GetMarkupResponse getMarkupResponse()
  {
    return getMarkupResponse;
  }

  public void setResponseContentType(String responseContentType)
  {
    this.responseContentType = responseContentType;
  }
}
