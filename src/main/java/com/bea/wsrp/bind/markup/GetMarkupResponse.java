/*
 * Collects the parts of a getMarkup response as they are produced and writes them in this order:
 * markupContext, sessionContext, then the serialized response state as an extension.
 */
package com.bea.wsrp.bind.markup;

import java.io.Serializable;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.model.markup.IMarkupContext;
import com.bea.wsrp.model.markup.ISessionContext;

/**
 * A getMarkupResponse: markupContext, sessionContext and a markupResponseState extension.
 */
public class GetMarkupResponse implements IMarshallable
{
   private MarkupContext markupContext;
   private SessionContext sessionContext;
   private Serializable markupResponseState;

   public IMarkupContext addMarkupContext()
   {
      // Calling it again replaces the earlier context and discards what was set on it.
      markupContext = new MarkupContext();
      return markupContext;
   }

   public IMarkupContext getMarkupContext()
   {
      return markupContext;
   }

   public ISessionContext addSessionContext()
   {
      sessionContext = new SessionContext();
      return sessionContext;
   }

   public ISessionContext getSessionContext()
   {
      return sessionContext;
   }

   public void setMarkupResponseState(Serializable state)
   {
      markupResponseState = state;
   }

   public void writeTo(Element parent)
   {
      if (markupContext != null)
         markupContext.writeTo(Dom.add(parent, "markupContext"));
      if (sessionContext != null)
         sessionContext.writeTo(Dom.add(parent, "sessionContext"));
      // A null state writes nothing; otherwise it is Java-serialized and base64-encoded into an
      // extensions child.
      Dom.addObject(parent, "markupResponseState", markupResponseState);
   }
}
