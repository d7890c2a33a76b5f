/*
 * Lets the producer set a markup's cache expiry and the user scope of the cached copy.
 */
package com.bea.wsrp.model.markup;

/**
 * WSRP cacheControl of a markup context: expiry in seconds and the user scope of the cached markup.
 */
public interface ICacheControl
{
   void setExpires(int expires);

   void setUserScope(String userScope);
}
