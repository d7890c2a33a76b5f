/*
 * Pairs each rewrite target with its wsrp-urlType token value and its secure flag. Rewriters read
 * the token values through the getters and branch on the three type tests, which match the plain
 * and the secure variant alike.
 */
package com.bea.wsrp.producer.adapter;

/**
 * The WSRP URL types a producer URL can be rewritten to: blocking action, render and resource (the
 * WSRP url types), plus the portal's standalone type, each in a plain and a secure variant. The
 * Beehive and Struts URL types are mapped onto these by the URL rewriter adapters.
 */
public enum WsrpUrlType
{
    BLOCKING_ACTION_URL_TYPE("blockingAction", false),
    SECURE_BLOCKING_ACTION_URL_TYPE("blockingAction", true),
    RENDER_URL_TYPE("render", false),
    SECURE_RENDER_URL_TYPE("render", true),
    RESOURCE_URL_TYPE("resource", false),
    SECURE_RESOURCE_URL_TYPE("resource", true),
    // A portal extension: the target is shown on its own, outside the consumer page.
    STANDALONE_URL_TYPE("wlp:standalone", false),
    SECURE_STANDALONE_URL_TYPE("wlp:standalone", true);

    /**
     * Shared by the plain and the secure constant of each pair, so SECURE_RENDER_URL_TYPE gives
     * "render" and true.
     */
    private final String urlType;
    private final boolean secureURL;

    private WsrpUrlType(String urlType, boolean secureURL)
    {
        this.urlType = urlType;
        this.secureURL = secureURL;
    }

    /**
     * @return the value of the wsrp-urlType token, e.g. "blockingAction"
     */
    public String getUrlType()
    {
        return urlType;
    }

    /**
     * @return the value of the wsrp-secureURL token
     */
    public boolean getSecureURL()
    {
        return secureURL;
    }

    /**
     * The value of the wsrp-requiresRewrite token: true only for resources that the consumer has to
     * parse for further rewriting, which producer resources here never need (the WSRP default).
     */
    public boolean getRequiresRewrite()
    {
        return false;
    }

    /**
     * True for both action constants. The standalone types pass none of the three tests.
     */
    public boolean isActionUrlType()
    {
        return "blockingAction".equals(urlType);
    }

    public boolean isRenderUrlType()
    {
        return "render".equals(urlType);
    }

    public boolean isResourceUrlType()
    {
        return "resource".equals(urlType);
    }

}
