/*
 * Supplies a WSRP rewrite context whose values can be stored ahead of time by a subclass through
 * protected setters and are then returned from the rewriter's callbacks. For interaction state,
 * navigational state and passthru, a non-null stored value wins. Otherwise the
 * WsrpUrlRewriterContextBase implementation answers, and its answer is not stored. Portlet handle,
 * instance key and user context key come only from the stored fields. Mode and window state are
 * read from the "_mode" and "_state" request parameters. Stored values are plain instance fields,
 * so they persist across calls on the same instance until a setter replaces them.
 */
package com.bea.wsrp.producer.adapter;

import com.bea.wsrp.model.markup.IUrlTemplates;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.beehive.netui.core.urls.MutableURI;

/**
 * Declared abstract, so it is used only through a subclass, which is where the protected setters
 * get called.
 */
public abstract class DefaultWsrpUrlRewriterContextBase extends WsrpUrlRewriterContextBase
{
    // as a convenience, allow context base class to remember values it needs in
    // subsequent calls during rewrite

    private String interactionState;
    /**
     * Every field starts null. For the three cached states, null means "ask the superclass"; for
     * handle, instance key and user key, null is simply returned.
     */
    private String navigationalState;
    private String passthru;
    private String portletHandle;
    private String portletInstanceKey;
    private String userContextKey;

    /**
     * Nothing is stored at construction; a subclass must call the setters before values are
     * returned.
     */
    protected DefaultWsrpUrlRewriterContextBase()
    {
    }

    public IUrlTemplates getProducerRewriteTemplates(WsrpUrlRewriter rewriter, ServletContext servletContext,
                                                     HttpServletRequest request, HttpServletResponse response,
                                                     WsrpUrlType urlType, MutableURI url,
                                                     Map<String, List<String>> parameters)
        throws Exception
    {
        // Pure delegation, kept here as an override point for subclasses.
        return super.getProducerRewriteTemplates(rewriter, servletContext, request, response, urlType, url, parameters);
    }

    public String getInteractionState(WsrpUrlRewriter rewriter, ServletContext servletContext,
                                      HttpServletRequest request, HttpServletResponse response, WsrpUrlType urlType,
                                      MutableURI url, Map<String, List<String>> parameters)
        throws Exception
    {
        String value = getInteractionState();
        // For example, after setInteractionState("x") this returns "x" without calling the
        // superclass. An empty string is non-null and is returned the same way, while setting null
        // restores the fallback.
        if (value != null)
            return value;
        // The superclass answer is returned but not cached, so each call without a stored value
        // asks the superclass again.
        value =
            super.getInteractionState(rewriter, servletContext, request, response, urlType, url, parameters);
        // not setting, supports non-cached API signature
        return value;
    }

    protected String getInteractionState()
    {
        return interactionState;
    }

    /**
     * Passing null clears the stored value and re-enables the superclass fallback in the callback
     * method.
     */
    protected void setInteractionState(String value)
    {
        this.interactionState = value;
    }

    public String getNavigationalState(WsrpUrlRewriter rewriter, ServletContext servletContext,
                                       HttpServletRequest request, HttpServletResponse response, WsrpUrlType urlType,
                                       MutableURI url, Map<String, List<String>> parameters)
        throws Exception
    {
        // Follows the same stored-value-first rule as interaction state.
        String value = getNavigationalState();
        if (value != null)
            return value;
        value =
            super.getNavigationalState(rewriter, servletContext, request, response, urlType, url, parameters);
        // not setting, supports non-cached API signature
        return value;
    }

    protected String getNavigationalState()
    {
        return navigationalState;
    }

    protected void setNavigationalState(String value)
    {
        this.navigationalState = value;
    }

    public String getMode(WsrpUrlRewriter rewriter, ServletContext servletContext, HttpServletRequest request,
                          HttpServletResponse response, WsrpUrlType urlType, MutableURI url,
                          Map<String, List<String>> parameters)
        throws Exception
    {
        // Reads the "_mode" entry of the parameter map through the inherited getParameter; the
        // stored fields play no part.
        return getParameter(parameters, "_mode");
    }

    public String getPassthru(WsrpUrlRewriter rewriter, ServletContext servletContext, HttpServletRequest request,
                              HttpServletResponse response, WsrpUrlType urlType, MutableURI url,
                              Map<String, List<String>> parameters, boolean useAmpEntity)
        throws Exception
    {
        // Same rule as interaction state. useAmpEntity is passed to the superclass unchanged.
        String value = getPassthru();
        // A stored value returns before useAmpEntity is consulted, so the flag only matters on the
        // superclass path.
        if (value != null)
            return value;
        value = super.getPassthru(rewriter, servletContext, request, response, urlType, url, parameters, useAmpEntity);
        // not setting, supports non-cached API signature
        return value;
    }

    protected String getPassthru()
    {
        return passthru;
    }

    protected void setPassthru(String value)
    {
        this.passthru = value;
    }

    public String getPortletHandle(WsrpUrlRewriter rewriter, ServletContext servletContext,
                                   HttpServletRequest request, HttpServletResponse response, WsrpUrlType urlType,
                                   MutableURI url, Map<String, List<String>> parameters)
        throws Exception
    {
        // There is no superclass fallback here, so the result is null until setPortletHandle has
        // been called.
        String value = getPortletHandle();
        // non cached API signature, no need to call super
        return value;
    }

    protected String getPortletHandle()
    {
        return portletHandle;
    }

    protected void setPortletHandle(String value)
    {
        this.portletHandle = value;
    }

    public String getPortletInstanceKey(WsrpUrlRewriter rewriter, ServletContext servletContext,
                                        HttpServletRequest request, HttpServletResponse response,
                                        WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
        throws Exception
    {
        // Like the portlet handle, this returns only the stored value, which is null until it is
        // set.
        String value = getPortletInstanceKey();
        // non cached API signature, no need to call super
        return value;
    }

    protected String getPortletInstanceKey()
    {
        return portletInstanceKey;
    }

    protected void setPortletInstanceKey(String value)
    {
        this.portletInstanceKey = value;
    }

    public String getUserContextKey(WsrpUrlRewriter rewriter, ServletContext servletContext,
                                    HttpServletRequest request, HttpServletResponse response, WsrpUrlType urlType,
                                    MutableURI url, Map<String, List<String>> parameters)
        throws Exception
    {
        // Like the portlet handle, this returns only the stored value, which is null until it is
        // set.
        String value = getUserContextKey();
        // non cached API signature, no need to call super
        return value;
    }

    protected String getUserContextKey()
    {
        return userContextKey;
    }

    protected void setUserContextKey(String value)
    {
        this.userContextKey = value;
    }

    public String getWindowState(WsrpUrlRewriter rewriter, ServletContext servletContext,
                                 HttpServletRequest request, HttpServletResponse response, WsrpUrlType urlType,
                                 MutableURI url, Map<String, List<String>> parameters)
        throws Exception
    {
        // Read from the "_state" parameter in the same way that getMode reads "_mode".
        return getParameter(parameters, "_state");
    }
}
