/*
 * Builds the reply to a blocking interaction. The caller either sets a redirect URL or creates an
 * update response to fill in, optionally sets response state, and then writeTo serializes the
 * result. On output the redirect and the update response are exclusive: a set redirect suppresses
 * the update response.
 */
package com.bea.wsrp.bind.markup;

import java.io.Serializable;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.model.markup.IUpdateResponse;

/**
 * A performBlockingInteractionResponse: a redirectURL or an updateResponse, and an
 * interactionResponseState extension.
 */
public class PerformBlockingInteractionResponse implements IMarshallable
{
   private UpdateResponse updateResponse;
   private String redirectUrl;
   private Serializable interactionResponseState;

   public IUpdateResponse addUpdateResponse()
   {
      // Replaces any earlier update response; the returned object is the one writeTo serializes.
      updateResponse = new UpdateResponse();
      return updateResponse;
   }

   public IUpdateResponse getUpdateResponse()
   {
      return updateResponse;
   }

   public void setRedirectUrl(String redirectUrl)
   {
      this.redirectUrl = redirectUrl;
   }

   public String getRedirectUrl()
   {
      return redirectUrl;
   }

   /** @return true if markup may be returned with this response, i.e. it is no redirect */
   public boolean canReturnMarkup()
   {
      return redirectUrl == null;
   }

   public void setInteractionResponseState(Serializable state)
   {
      interactionResponseState = state;
   }

   public void writeTo(Element parent)
   {
      // A redirect wins even when an update response was added. If neither is set, only the state
      // extension call is made.
      if (redirectUrl != null)
         Dom.add(parent, "redirectURL", redirectUrl);
      else if (updateResponse != null)
         updateResponse.writeTo(Dom.add(parent, "updateResponse"));
      // Reached in every case, whichever branch above ran.
      Dom.addObject(parent, "interactionResponseState", interactionResponseState);
   }
}
