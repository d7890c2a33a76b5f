package com.bea.wsrp.common.proxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handshake between an in-process consumer and the producer: the consumer registers the producer
 * URIs it would reach locally, and the local proxy is enabled for a URI once the producer has
 * served a request there.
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

    /** Registers a URI, not yet enabled. */
    public void addEntry(String uri)
    {
        if (!entries.containsKey(uri))
            entries.put(uri, Boolean.FALSE);
    }

    public boolean containsEntry(String uri)
    {
        return uri != null && entries.containsKey(uri);
    }

    public void enableLocalProxy(String uri)
    {
        entries.put(uri, Boolean.TRUE);
    }

    /** True once the producer has served a request at the registered URI. */
    public boolean isLocalProxyEnabled(String uri)
    {
        return uri != null && Boolean.TRUE.equals(entries.get(uri));
    }
}
