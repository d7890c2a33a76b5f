/*
 * Removes three request attributes, the payload, consumer parameters and subject, that an
 * in-process consumer sets for a local proxy call, so they do not stay on the request afterwards.
 */
package com.bea.wsrp.util;

import javax.servlet.ServletRequest;

/**
 * Helpers for local proxy (in-process consumer) requests.
 */
public final class ProxyUtils
{
    private ProxyUtils()
    {
    }

    /** Removes the attributes a local consumer put on the request: payload, consumer parameters, subject. */
    public static void cleanupRequestAttributes(ServletRequest request)
    {
        request.removeAttribute("_PAYLOAD_");
        request.removeAttribute("_CONSUMER_PARAMS_");
        request.removeAttribute("com.bea.wsrp.proxy.LocalProxy.subject");
    }
}
