/*
 * A single process-wide registry of request URIs for which the local proxy is enabled.
 * enableLocalProxy records a URI, and containsEntry reports whether it was recorded.
 */
package com.bea.wsrp.common.proxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handshake between an in-process consumer and the producer: the local proxy is enabled for a
 * registered producer URI once the producer has served a request there.
 */
public final class LocalProxyHandShaker
{
    private static final LocalProxyHandShaker instance = new LocalProxyHandShaker();

    // request URI -> local proxy enabled
    private final Map<String, Boolean> entries = new ConcurrentHashMap<String, Boolean>();

    private LocalProxyHandShaker()
    {
    }

    public static LocalProxyHandShaker getInstance()
    {
        return instance;
    }

    public boolean containsEntry(String uri)
    {
        // A null URI is reported as absent without touching the map, since a ConcurrentHashMap
        // rejects null keys.
        return uri != null && entries.containsKey(uri);
    }

    public void enableLocalProxy(String uri)
    {
        entries.put(uri, Boolean.TRUE);
    }
}
