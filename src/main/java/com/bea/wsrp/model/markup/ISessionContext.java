/*
 * Write-only session context a producer returns, carrying the session ID and its expiry in
 * seconds.
 */
package com.bea.wsrp.model.markup;

/**
 * WSRP sessionContext: the producer session ID and its expiry in seconds.
 */
public interface ISessionContext
{
   void setSessionID(String sessionID);

   void setSessionExpires(int expires);
}
