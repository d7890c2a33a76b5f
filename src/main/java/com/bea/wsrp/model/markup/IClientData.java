/*
 * Read-only access to client data from markup params: user agent and request verb.
 */
package com.bea.wsrp.model.markup;

/**
 * WSRP clientData of markup params: the end user's agent and (extension) the HTTP request verb.
 */
public interface IClientData
{
   String getUserAgent();

   String getRequestVerb();
}
