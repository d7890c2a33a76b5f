/*
 * Holds the WSRP CookieProtocol values; only perGroup is defined, and toString returns its wire
 * form rather than the constant's name.
 */
package com.bea.wsrp.types;

/**
 * The WSRP CookieProtocol values: whether and how a consumer must call initCookie.
 */
public enum CookieProtocol
{
    PER_GROUP("perGroup");

    private final String value;

    private CookieProtocol(String value)
    {
        this.value = value;
    }

    /** The value as written in WSRP messages, e.g. "perGroup". */
    public String toString()
    {
        return value;
    }
}
