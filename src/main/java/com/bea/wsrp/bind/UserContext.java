/*
 * Reads a user context key and the user categories from a userContext element; a null element
 * yields a nil context with no categories.
 */
package com.bea.wsrp.bind;

import java.util.List;

import org.w3c.dom.Element;

import com.bea.wsrp.model.markup.IUserContext;

/**
 * A WSRP userContext read from a request (userContextKey and userCategories).
 */
public class UserContext implements IUserContext
{
   private final String userContextKey;
   private final List<String> userCategories;

   /** @param context a userContext element */
   public UserContext(Element context)
   {
      userContextKey = Dom.isNil(context) ? null : Dom.text(context, "userContextKey");
      // Categories come from direct children only, in document order, even when the context is
      // nil.
      userCategories = Dom.texts(context, "userCategories");
   }

   public String getUserContextKey()
   {
      return userContextKey;
   }

   public List<String> getUserCategories()
   {
      return userCategories;
   }

   public boolean isNil()
   {
      return userContextKey == null || userContextKey.length() == 0;
   }
}
