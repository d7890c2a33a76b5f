package com.bea.wsrp.producer.adapter;

import com.bea.wsrp.model.markup.IUrlTemplates;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.beehive.netui.core.urls.MutableURI;

/**
 * Hooks used during a WSRP URL rewrite. Most methods receive the same inputs: the rewriter, the
 * servlet objects, the chosen WSRP URL type, the URI being rewritten and its parameter map.
 */
public interface WsrpUrlRewriterContext
{
    Set<String> getReservedParameterNames();

    // use this method to override any URL type
    WsrpUrlType getWsrpUrlTypeOverride(WsrpUrlRewriter rewriter, ServletContext servletContext,
                                       HttpServletRequest request, HttpServletResponse response,
                                       WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
        throws Exception;

    // use this method to override the standard WSRP producer templates
    IUrlTemplates getProducerRewriteTemplates(WsrpUrlRewriter rewriter, ServletContext servletContext,
                                              HttpServletRequest request, HttpServletResponse response,
                                              WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
        throws Exception;

    // use these methods to override any activation property of the target portlet window
    String getFragmentId(WsrpUrlRewriter rewriter, ServletContext servletContext, HttpServletRequest request,
                         HttpServletResponse response, WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
        throws Exception;
    /**
     * In DefaultWsrpUrlRewriterContextBase, interaction state, navigational state and passthru
     * prefer a stored value. When none is stored, they fall back to the superclass.
     */
    String getInteractionState(WsrpUrlRewriter rewriter, ServletContext servletContext, HttpServletRequest request,
                               HttpServletResponse response, WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
        throws Exception;
    /**
     * DefaultWsrpUrlRewriterContextBase answers this from the "_mode" parameter.
     */
    String getMode(WsrpUrlRewriter rewriter, ServletContext servletContext, HttpServletRequest request,
                   HttpServletResponse response, WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
        throws Exception;
    String getNavigationalState(WsrpUrlRewriter rewriter, ServletContext servletContext, HttpServletRequest request,
                                HttpServletResponse response, WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
        throws Exception;
    /**
     * useAmpEntity is the only extra input beyond the shared set. DefaultWsrpUrlRewriterContextBase
     * forwards it unchanged.
     */
    String getPassthru(WsrpUrlRewriter rewriter, ServletContext servletContext, HttpServletRequest request,
                       HttpServletResponse response, WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters,
                       boolean useAmpEntity)
        throws Exception;
    /**
     * DefaultWsrpUrlRewriterContextBase answers this from the "_state" parameter.
     */
    String getWindowState(WsrpUrlRewriter rewriter, ServletContext servletContext, HttpServletRequest request,
                          HttpServletResponse response, WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
        throws Exception;
    /**
     * DefaultWsrpUrlRewriterContextBase returns only a value stored through its setter for this
     * and the next two keys.
     */
    String getPortletHandle(WsrpUrlRewriter rewriter, ServletContext servletContext, HttpServletRequest request,
                            HttpServletResponse response, WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
        throws Exception;
    String getPortletInstanceKey(WsrpUrlRewriter rewriter, ServletContext servletContext, HttpServletRequest request,
                                 HttpServletResponse response, WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
        throws Exception;
    /**
     * All three key methods return null from DefaultWsrpUrlRewriterContextBase unless a setter was
     * called first.
     */
    String getUserContextKey(WsrpUrlRewriter rewriter, ServletContext servletContext, HttpServletRequest request,
                             HttpServletResponse response, WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
        throws Exception;
    //
    // use this method to override any property of the final URL
    //
    String getUrl(WsrpUrlRewriter rewriter, ServletContext servletContext, HttpServletRequest request,
                  HttpServletResponse response, WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
        throws Exception;
    // use this method to override any property of the URL type
    String getUrlType(WsrpUrlRewriter rewriter, ServletContext servletContext, HttpServletRequest request,
                      HttpServletResponse response, WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
        throws Exception;

    // use this method to override any property of the URL secure state
    Boolean getSecureURL(WsrpUrlRewriter rewriter, ServletContext servletContext, HttpServletRequest request,
                         HttpServletResponse response, WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
        throws Exception;

    // use this method to override the session id
    String getSessionID(WsrpUrlRewriter rewriter, ServletContext servletContext, HttpServletRequest request,
                        HttpServletResponse response, WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
        throws Exception;

    // use this method to override any property of the relative to absolute URL conversion
    String absolutifyUrl(ServletContext servletContext, HttpServletRequest request,
                         HttpServletResponse response, boolean toSecureUrl, MutableURI url)
        throws WsrpUrlRewriterException;

    // use this method to override any property of the URL required rewrite state
    Boolean getRequiresRewrite(WsrpUrlRewriter rewriter, ServletContext servletContext, HttpServletRequest request,
                         HttpServletResponse response, WsrpUrlType urlType, MutableURI url, Map<String, List<String>> parameters)
        throws Exception;
}
