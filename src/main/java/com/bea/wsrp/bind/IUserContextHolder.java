/*
 * Exposes the user context of any request binding that carries one.
 */
package com.bea.wsrp.bind;

import com.bea.wsrp.model.markup.IUserContext;

/**
 * A request that carries a userContext.
 */
public interface IUserContextHolder
{
   IUserContext getUserContext();
}
