package com.bea.wsrp.producer.adapter;

/**
 * Gives access to the WsrpUrlRewriter that performs the actual rewriting.
 */
public interface WsrpUrlRewriterAdapter
{
    /**
     * @return The base <code>WsrpUrlRewriter</code> implementation to delegate rewriting to.
     */
    public WsrpUrlRewriter getWsrpUrlRewriter();
}
