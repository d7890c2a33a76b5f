/*
 * End-user context from the consumer: a key, a never-null category list, and an isNil flag for
 * when no key was sent.
 */
package com.bea.wsrp.model.markup;

import java.util.List;

/**
 * WSRP userContext: the consumer's key for the end user and the user's categories.
 */
public interface IUserContext
{
   String getUserContextKey();

   /** @return the user categories, never null */
   List<String> getUserCategories();

   /** @return true if the context carries no user context key */
   boolean isNil();
}
