/*
 * Collects the dependencies and session context of a render dependencies response and writes each
 * part that is present as a child.
 */
package com.bea.wsrp.bind.markup;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.model.markup.IDependenciesContext;
import com.bea.wsrp.model.markup.ISessionContext;

/**
 * A getRenderDependencies response: dependenciesContext and sessionContext.
 */
public class GetRenderDependenciesResponse implements IMarshallable
{
   private DependenciesContext dependenciesContext;
   private ISessionContext sessionContext;

   public IDependenciesContext addDependenciesContext()
   {
      // Calling it again replaces the earlier context and its dependencies.
      dependenciesContext = new DependenciesContext();
      return dependenciesContext;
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

   public void setSessionContext(ISessionContext sessionContext)
   {
      // The context given here must also be IMarshallable, or writeTo throws ClassCastException.
      this.sessionContext = sessionContext;
   }

   public void writeTo(Element parent)
   {
      // Unset parts are skipped, so a new response writes an empty element.
      if (dependenciesContext != null)
         dependenciesContext.writeTo(Dom.add(parent, "dependenciesContext"));
      if (sessionContext != null)
         ((IMarshallable) sessionContext).writeTo(Dom.add(parent, "sessionContext"));
   }
}
