package com.bea.wsrp.producer.adapter;

import com.bea.netuix.util.FrameworkContext;
import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.model.markup.IUrlTemplates;
import com.bea.wsrp.model.markup.UrlTemplates;
import com.bea.wsrp.util.WsrpConstantUtils;
import com.bea.wsrp.util.XmlUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.beehive.netui.core.urls.MutableURI;
import org.apache.beehive.netui.core.urltemplates.URLTemplate;
import org.apache.beehive.netui.pageflow.scoping.ScopedRequest;
import org.apache.beehive.netui.pageflow.scoping.ScopedServletUtils;

/**
 * <P>
 * NetUI-oriented utility class that supports the rewriting of URLs that should be communicated
 * over WSRP.
 * </P><P>
 * Most of the methods may be overridden in subclasses.
 * </P>
 */
public class WsrpUrlRewriter {

    //
    // instance fields
    //

    private final WsrpUrlRewriterContext context;

    //
    // private static fields
    //
    private static final IUrlTemplates consumerRewriteTemplates = createConsumerRewriteTemplates();
    /**
     * Both template sets are built once, at class load, and shared by every instance and every
     * thread.
     */
    private static final IUrlTemplates consumerRewriteTemplatesWithPassthru = createConsumerRewriteTemplatesWithWlpPassthruToken();
    private static final String AMP_ENTITY = "&amp;";
    /**
     * This one name serves both as the servlet context init parameter and as the attribute that
     * caches its parsed value.
     */
    private static final String WLP_PASSTHRU_TOKEN_ENABLED = WsrpUrlRewriter.class.getName() + ".wlpPassthruToken.enabled";

    //
    // instance fields
    //

    private final Debug debug = Debug.getInstance(getClass());
    /**
     * The default is true. The setting applies per instance, to every later rewriteURL call.
     */
    private boolean frameworkContextEnabled = true;

    //
    // private static fields
    //

    private static final Map<String, List<String>> EMPTY_PARAMS = new HashMap<String, List<String>>(0);

    private static final String INTERACTION_STATE_BRACKETS = "{wsrp-interactionState}";
    private static final String FRAGMENT_ID_BRACKETS = "{wsrp-fragmentId}";
    private static final String MODE_BRACKETS = "{wsrp-mode}";
    private static final String NAVIGATIONAL_STATE_BRACKETS = "{wsrp-navigationalState}";
    private static final String PASSTHRU_BRACKETS = "{wlp-passthru}";
    private static final String PORTLET_HANDLE_BRACKETS = "{wsrp-portletHandle}";
    private static final String PORTLET_INSTANCE_KEY_BRACKETS = "{wsrp-portletInstanceKey}";
    private static final String REQUIRES_REWRITE_BRACKETS = "{wsrp-requiresRewrite}";
    private static final String SECURE_URL_BRACKETS = "{wsrp-secureURL}";
    private static final String SESSION_ID_BRACKETS = "{wsrp-sessionID}";
    private static final String USER_CONTEXT_KEY_BRACKETS = "{wsrp-userContextKey}";
    private static final String URL_BRACKETS = "{wsrp-url}";
    private static final String URL_TYPE_BRACKETS = "{wsrp-urlType}";
    private static final String WINDOW_STATE_BRACKETS = "{wsrp-windowState}";

    //
    // constructor
    //

    /**
     * Constructs a new instance of this class for the specified context.
     * 
     * @param context the portable WSRP rules around URL generation
     */
    public WsrpUrlRewriter(WsrpUrlRewriterContext context) {
        this.context = context;
    }

    //
    // public methods
    //

    /**
     * <P>
     * Returns the name prefix that is used
     * by {@link ScopedServletUtils#getScopedName(String, String)}
     * for the request.
     * </P><P>
     * The returned name prefix is XML-encoded, so that it is suitable for use
     * as an attribute value.
     * </P>
     * 
     * @param servletContext the servlet context for the request
     * @param request the request to consult for scope information
     * @param name the name that will be prefixed
     * @throws WsrpUrlRewriterException
     *             exception indicating the inability to get a name prefix for the
     *             request
     * @return the name prefix that is used by {@link ScopedServletUtils#getScopedName(String, String)}
     */
    public String getNamePrefix(ServletContext servletContext, ServletRequest request, String name) throws WsrpUrlRewriterException {
        try {
            assert servletContext != null;
            // With assertions disabled, a non-HTTP request fails at the cast below. The resulting
            // ClassCastException is caught further down and wrapped as an internal error.
            assert request instanceof HttpServletRequest;

            debug.out("getNamePrefix name:", name);

            String namePrefix;
            namePrefix = getNamePrefix(servletContext, (HttpServletRequest) request, name);
            if (namePrefix != null) {
                // Only this overload XML-encodes the prefix. A null prefix is passed through
                // unchanged.
                namePrefix = XmlUtils.xmlEncodeAttribute(namePrefix);
            }

            debug.out("getNamePrefix namePrefix:", namePrefix);
            return namePrefix;
        } catch (WsrpUrlRewriterException cause) {
            debug.out("getNamePrefix failed:", cause);
            // A WsrpUrlRewriterException is rethrown as it is, so only foreign exceptions are
            // wrapped. It must stay the first catch clause. Because rewriteName declares no throws
            // clause yet rethrows it, this exception type is unchecked.
            throw cause;
        } catch (Exception cause) {
            debug.out("getNamePrefix failed:", cause);
            throw WsrpUrlRewriterUtilities.createInternalError(cause);
        }
    }

    /**
     * <P>
     * Returns the name prefix that is used
     * by {@link ScopedServletUtils#getScopedName(String, String)}
     * for the request.
     * </P><P>
     * The prefix is empty when the request is not scoped or when the name is
     * one of the reserved parameter names of the context.
     * </P>
     * 
     * @param servletContext the servlet context for the request
     * @param request the request to consult for scope information
     * @param name the name that will be prefixed
     * @throws WsrpUrlRewriterException 
     *             exception indicating the inability to get a name prefix for the 
     *             request
     * @return the name prefix that is used by {@link ScopedServletUtils#getScopedName(String, String)}
     * @see #getNamePrefix(javax.servlet.ServletContext,javax.servlet.ServletRequest,String)
     */
    public String getNamePrefix(ServletContext servletContext, HttpServletRequest request, String name) throws WsrpUrlRewriterException {
        try {
            assert servletContext != null;
            assert request != null;

            debug.out("getNamePrefix name:", name);

            String namePrefix;
            Set<String> reservedParameterNames = context.getReservedParameterNames();
            ScopedRequest scopedRequest = ScopedServletUtils.unwrapRequest(request);
            // Unscoped requests and reserved names get an empty prefix, so their names pass
            // through without scoping. A null reserved set means that no name is reserved.
            if (scopedRequest == null || (reservedParameterNames != null && reservedParameterNames.contains(name))) {
                namePrefix = "";
            } else {
                // This delegates to the protected overload, which is the hook subclasses override
                // to compute a different prefix.
                namePrefix = getNamePrefix(servletContext, scopedRequest, name);
            }

            debug.out("getNamePrefix namePrefix:", namePrefix);
            return namePrefix;
        } catch (WsrpUrlRewriterException cause) {
            debug.out("getNamePrefix failed:", cause);
            throw cause;
        } catch (Exception cause) {
            debug.out("getNamePrefix failed:", cause);
            throw WsrpUrlRewriterUtilities.createInternalError(cause);
        }
    }

    /**
     * <P>
     * Returns the name prefix that is used to prefix a name for the scoped request.
     * </P><P>
     * This base implementation returns the scope key of the request,
     * as returned by {@link ScopedRequest#getScopeKey()}.
     * </P>
     * 
     * @param servletContext the servlet context for the request 
     * @param request the scoped request
     * @param name the name that will be prefixed           
     * @throws Exception
     *             thrown when this method is overridden and the override
     *             implemented in the subclass throws an exception
     * @return the name prefix for the scoped request
     */
    protected String getNamePrefix(ServletContext servletContext, ScopedRequest request, String name) throws Exception {
        assert servletContext != null;
        assert request != null;

        Object scopeKey = request.getScopeKey();
        // The scope key must be a String. With assertions disabled, any other type fails at the
        // cast and is wrapped as an internal error by the public callers.
        assert scopeKey instanceof String;

        debug.out("getNamePrefix scopeKey:", scopeKey);
        return (String) scopeKey;
    }

    /**
     * Returns a scoped name that is suitable for representing the
     * specified name for the NetUI-supported subset of
     * the request.
     * 
     * @param servletContext the servlet context for the request
     * @param request the request to consult for scope information
     * @param name the name that will be scoped
     * @throws WsrpUrlRewriterException 
     *             exception indicating the inability to return a name that is
     *             suitable for representing the specified name for the NetUI-supported
     *             subset of the request
     * @return a scoped name that is suitable for representing the specified 
     *          name for the NetUI-supported subset of the request
     */
    public String rewriteName(ServletContext servletContext, ServletRequest request, String name) {
        try {
            assert servletContext != null;
            assert request instanceof HttpServletRequest;

            debug.out("rewriteName name:", name);

            // This calls the HttpServletRequest overload directly, so the same name-prefix rules
            // apply to both entry points.
            String rewritten = rewriteName(servletContext, (HttpServletRequest) request, name);

            debug.out("rewriteName rewritten:", rewritten);
            return rewritten;
        } catch (WsrpUrlRewriterException cause) {
            debug.out("rewriteName failed:", cause);
            throw cause;
        } catch (Exception cause) {
            debug.out("rewriteName failed:", cause);
            throw WsrpUrlRewriterUtilities.createInternalError(cause);
        }
    }

    /**
     * <P>
     * Returns a scoped name that is suitable for representing the
     * specified name for the NetUI-supported subset of
     * the request.
     * </P><P>
     * This implementation obtains the prefix from
     * <CODE>this.{@link #getNamePrefix(javax.servlet.ServletContext,HttpServletRequest,String)
     * getNamePrefix(servletContext, request, name)}</CODE> and combines it with the
     * specified name through {@link ScopedServletUtils#getScopedName(String, String)}.
     * A null or empty prefix leaves the name unchanged.
     * </P>         
     * 
     * @param servletContext the servlet context for the request
     * @param request the request to consult for scope information
     * @param name the name that will be scoped
     * @throws WsrpUrlRewriterException
     *             exception indicating the inability to return a name that is
     *             suitable for representing the specified name for the NetUI-supported
     *             subset of the request
     * @return a scoped name that is suitable for representing the specified
     *         name for the NetUI-supported subset of the request
     */
    public String rewriteName(ServletContext servletContext, HttpServletRequest request, String name) {
        try {
            assert servletContext != null;
            assert request != null;

            debug.out("rewriteName name:", name);

            String rewritten = name;
            // This uses the HttpServletRequest overload, so the prefix used for scoping is not
            // XML-encoded.
            String namePrefix = getNamePrefix(servletContext, request, name);

            debug.out("rewriteName namePrefix:", namePrefix);
            // Both a null prefix and an empty prefix leave the name exactly as given.
            if (namePrefix != null && !"".equals(namePrefix)) {
                rewritten = ScopedServletUtils.getScopedName(name, namePrefix);
            }

            debug.out("rewriteName rewritten:", rewritten);
            return rewritten;
        } catch (WsrpUrlRewriterException cause) {
            debug.out("rewriteName failed:", cause);
            throw cause;
        } catch (Exception cause) {
            debug.out("rewriteName failed:", cause);
            throw WsrpUrlRewriterUtilities.createInternalError(cause);
        }
    }

    /**
     * Rewrites the specified URI and returns the rewritten URL as a {@link String}.
     * 
     * @param servletContext the servlet context for the request
     * @param request the request to consult for scope information
     * @param response the response for the request
     * @param wsrpUrlType the WSRP markup template URL type of the URI
     * @param uri the URI that is rewritten
     * @param parameters the {@link java.util.Map} of query parameter
     *                   values for the URL
     * @throws WsrpUrlRewriterException 
     *             exception indicating the inability to rewrite the specified
     *             URI and return the rewritten URL as a {@link String}
     * @return the URL built from the WSRP URL template for the URL type
     */
    public String rewriteURL(ServletContext servletContext, ServletRequest request, ServletResponse response, WsrpUrlType wsrpUrlType, MutableURI uri, Map<String, List<String>> parameters) throws Exception {
        try {
            assert servletContext != null;
            assert request instanceof HttpServletRequest;
            assert response instanceof HttpServletResponse;
            assert wsrpUrlType != null;
            assert uri != null;

            if (debug.isOn()) {
                debug.out("rewriteURL wsrpUrlType:", wsrpUrlType);
                debug.out("rewriteURL uri:", WsrpUrlRewriterUtilities.getURIString(uri));
                debug.out("rewriteURL parameters:", parameters);
            }

            // Every failure reaches the caller as a WsrpUrlRewriterException, even though this
            // overload declares Exception.
            String rewritten = rewriteURL(servletContext, (HttpServletRequest) request, (HttpServletResponse) response, wsrpUrlType, uri, parameters);

            debug.out("rewriteURL rewritten:", rewritten);
            return rewritten;
        } catch (WsrpUrlRewriterException cause) {
            debug.out("rewriteURL failed:", cause);
            throw cause;
        } catch (Exception cause) {
            debug.out("rewriteURL failed:", cause);
            throw WsrpUrlRewriterUtilities.createInternalError(cause);
        }
    }

    /**
     * Rewrites the specified URI and returns the rewritten URL as a {@link String}.
     *
     * @param servletContext the servlet context for the request
     * @param request the request to consult for scope information
     * @param response the response for the request
     * @param wsrpUrlType the WSRP markup template URL type of the URI
     * @param uri the URI that is rewritten
     * @param parameters the {@link java.util.Map} of query parameter
     *                   values for the URL
     * @throws WsrpUrlRewriterException
     *             exception indicating the inability to rewrite the specified
     *             URI and return the rewritten URL as a {@link String}
     * @return the URL built from the WSRP URL template for the URL type
     * @see #rewriteURL(javax.servlet.ServletContext,javax.servlet.ServletRequest,javax.servlet.ServletResponse,WsrpUrlType,org.apache.beehive.netui.core.urls.MutableURI,java.util.Map)
     */
    public String rewriteURL(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, WsrpUrlType wsrpUrlType, MutableURI uri, Map<String, List<String>> parameters) throws WsrpUrlRewriterException {
        try {
            assert servletContext != null;
            assert request != null;
            assert response != null;
            assert wsrpUrlType != null;
            assert uri != null;

            if (debug.isOn()) {
                debug.out("rewriteURL wsrpUrlType:", wsrpUrlType);
                debug.out("rewriteURL uri:", WsrpUrlRewriterUtilities.getURIString(uri));
                debug.out("rewriteURL parameters:", parameters);
            }

            // The framework hook runs first, so that the URL type override, the template choice
            // and every context lookup below see the updated URI and parameters. The parameters
            // are replaced only when the hook produced a new map. Otherwise the caller's map is
            // kept.
            if (frameworkContextEnabled) {
                UpdateURLContextImpl updateURLContext = new UpdateURLContextImpl(uri, parameters);
                FrameworkContext.updateURL(request, updateURLContext);
                updateURLContext.commit();

                if (updateURLContext.parametersForUpdate != null) {
                    parameters = updateURLContext.parametersForUpdate;
                }
            }

            // Determine whether to override the WSRP URL type before further processing.
            WsrpUrlType overriddenUrlType = context.getWsrpUrlTypeOverride(this, servletContext, request, response, wsrpUrlType, uri, parameters);
            // A null override keeps the caller's URL type. A non-null one replaces it for the
            // template choice and for every lookup below.
            if (overriddenUrlType != null) {
                debug.out("rewriteURL nwsrpUrlType:", overriddenUrlType);
                wsrpUrlType = overriddenUrlType;
            }

            // Necessary bits to create a URLTemplate
            IUrlTemplates templates = context.getProducerRewriteTemplates(this, servletContext, request, response, wsrpUrlType, uri, parameters);
            final boolean producerRewritesUrls;
            // A null from the context means the consumer does the rewriting. The built-in consumer
            // templates are used, with the passthru variant requested. This flag later decides how
            // the passthru is encoded and whether the template may be swapped.
            if (templates == null) {
                templates = getConsumerRewriteTemplates(servletContext, true);
                producerRewritesUrls = false;
            } else {
                producerRewritesUrls = true;
            }

            String template = getTemplate(wsrpUrlType, templates);
            debug.out("rewriteURL template:", template);
            // getTemplate returns null for a URL type it does not map and for a template set that
            // lacks an entry. Either case ends in a null-template exception rather than an empty
            // URL.
            if (template == null) {
                throw WsrpUrlRewriterUtilities.createNullTemplateException(wsrpUrlType);
            }
            // This flag must be inferred before getPassthru is called, because the context builds
            // the passthru string with it. It is taken from the first template, before that
            // template may be swapped out below. It is not recomputed after the swap.
            final boolean useAmpEntityForPassthru = inferAmpEntityUsageForPassthru(template);
            debug.out("rewriteURL useAmpEntityForPassthru:", useAmpEntityForPassthru);

            // Obtain the fragment id
            String fragmentId = context.getFragmentId(this, servletContext, request, response, wsrpUrlType, uri, parameters);

            debug.out("rewriteURL fragmentId:", fragmentId);

            // Obtain the interaction state
            String interactionState = null;
            if (!wsrpUrlType.isResourceUrlType()) {
                // Only action URLs hand their parameters to the interaction state. Render and
                // standalone URLs get the shared empty map here, and resource URLs get no
                // interaction state at all.
                interactionState = context.getInteractionState(this, servletContext, request, response, wsrpUrlType, uri, wsrpUrlType.isActionUrlType() ? parameters : EMPTY_PARAMS);
            }

            debug.out("rewriteURL interactionState:", interactionState);

            // Obtain the navigational state
            String navigationalState = null;
            if (!wsrpUrlType.isResourceUrlType()) {
                // Only render URLs hand their parameters to the navigational state. Other
                // non-resource types get the shared empty map.
                navigationalState = context.getNavigationalState(this, servletContext, request, response, wsrpUrlType, uri, wsrpUrlType.isRenderUrlType() ? parameters : EMPTY_PARAMS);
            }

            debug.out("rewriteURL navigationalState:", navigationalState);

            // Obtain the mode
            String mode = null;
            // Mode and window state are resolved only for render and action types, and are then
            // converted to their namespaced names. Standalone and resource URLs leave these tokens
            // unsubstituted.
            if (wsrpUrlType.isRenderUrlType() || wsrpUrlType.isActionUrlType()) {
                mode = context.getMode(this, servletContext, request, response, wsrpUrlType, uri, parameters);
                if (mode != null) {
                    mode = WsrpConstantUtils.getNamespacedModeName(mode);
                }
            }

            debug.out("rewriteURL mode:", mode);

            // Obtain the passthru string
            String passthru = context.getPassthru(this, servletContext, request, response, wsrpUrlType, uri, parameters, useAmpEntityForPassthru);

            debug.out("rewriteURL passthru:", passthru);

            // Use template for when no wlp-passthru is used
            if (!producerRewritesUrls && (passthru == null || passthru.length() == 0)) {
                templates = getConsumerRewriteTemplates(servletContext, false);
                template = getTemplate(wsrpUrlType, templates);

                debug.out("rewriteURL template:", template);
                if (template == null) {
                    throw WsrpUrlRewriterUtilities.createNullTemplateException(wsrpUrlType);
                }
            }

            // Obtain the portlet handle
            String portletHandle = context.getPortletHandle(this, servletContext, request, response, wsrpUrlType, uri, parameters);

            debug.out("rewriteURL portletHandle:", portletHandle);

            // Obtain the portlet instance key
            String portletInstanceKey = context.getPortletInstanceKey(this, servletContext, request, response, wsrpUrlType, uri, parameters);

            debug.out("rewriteURL portletInstanceKey:", portletInstanceKey);

            // Obtain requires rewrite setting
            Boolean requiresRewrite = context.getRequiresRewrite(this, servletContext, request, response, wsrpUrlType, uri, parameters);

            debug.out("rewriteURL requiresRewrite:", requiresRewrite);

            // Obtain the secure URL setting
            Boolean secureURL = context.getSecureURL(this, servletContext, request, response, wsrpUrlType, uri, parameters);

            debug.out("rewriteURL secureURL:", secureURL);

            // Obtain the session ID
            String sessionID = context.getSessionID(this, servletContext, request, response, wsrpUrlType, uri, parameters);

            debug.out("rewriteURL sessionID:", sessionID);

            // Obtain the url
            String url = null;
            // The target URL is resolved only for resource types. Other types never substitute
            // {wsrp-url}.
            if (wsrpUrlType.isResourceUrlType()) {
                url = context.getUrl(this, servletContext, request, response, wsrpUrlType, uri, parameters);
            }

            debug.out("rewriteURL url:", url);

            // Obtain the url type
            String urlType = context.getUrlType(this, servletContext, request, response, wsrpUrlType, uri, parameters);

            debug.out("rewriteURL urlType:", urlType);

            // Obtain the user context key
            String userContextKey = context.getUserContextKey(this, servletContext, request, response, wsrpUrlType, uri, parameters);

            debug.out("rewriteURL userContextKey:", userContextKey);

            // Obtain the window state
            String windowState = null;
            if (wsrpUrlType.isRenderUrlType() || wsrpUrlType.isActionUrlType()) {
                windowState = context.getWindowState(this, servletContext, request, response, wsrpUrlType, uri, parameters);
                if (windowState != null) {
                    windowState = WsrpConstantUtils.getNamespacedWindowStateName(windowState);
                }
            }

            debug.out("rewriteURL windowState:", windowState);

            // Compose the URL from the template
            URLTemplate urlTemplate = new URLTemplate(template, "UTF-8");

            // Substitute the tokens that have values, encoding the values.
            if (fragmentId != null) {
                urlTemplate.substitute(FRAGMENT_ID_BRACKETS, WsrpUrlRewriterUtilities.encode(fragmentId, "UTF-8"));
            }
            if (interactionState != null) {
                urlTemplate.substitute(INTERACTION_STATE_BRACKETS, WsrpUrlRewriterUtilities.encode(interactionState, "UTF-8"));
            }
            if (mode != null) {
                urlTemplate.substitute(MODE_BRACKETS, WsrpUrlRewriterUtilities.encode(mode, "UTF-8"));
            }
            if (navigationalState != null) {
                urlTemplate.substitute(NAVIGATIONAL_STATE_BRACKETS, WsrpUrlRewriterUtilities.encode(navigationalState, "UTF-8"));
            }
            if (passthru != null) {
                // Producer templates receive the passthru as it was returned. Consumer templates
                // get it URL-encoded, because there the whole string becomes the single value of
                // the wlp-passthru parameter, and encoding keeps its own separators inside that
                // value.
                if (producerRewritesUrls) {
                    urlTemplate.substitute(PASSTHRU_BRACKETS, passthru);
                } else {
                    urlTemplate.substitute(PASSTHRU_BRACKETS, WsrpUrlRewriterUtilities.encode(passthru, "UTF-8"));
                }
            } else {
                // without a passthru value the token is emptied
                urlTemplate.substitute(PASSTHRU_BRACKETS, "");
            }
            if (portletHandle != null) {
                urlTemplate.substitute(PORTLET_HANDLE_BRACKETS, WsrpUrlRewriterUtilities.encode(portletHandle, "UTF-8"));
            }
            if (portletInstanceKey != null) {
                urlTemplate.substitute(PORTLET_INSTANCE_KEY_BRACKETS, WsrpUrlRewriterUtilities.encode(portletInstanceKey, "UTF-8"));
            }
            if (requiresRewrite != null) {
                urlTemplate.substitute(REQUIRES_REWRITE_BRACKETS, WsrpUrlRewriterUtilities.encode(requiresRewrite, "UTF-8"));
            }
            if (secureURL != null) {
                urlTemplate.substitute(SECURE_URL_BRACKETS, WsrpUrlRewriterUtilities.encode(secureURL, "UTF-8"));
            }
            if (sessionID != null) {
                urlTemplate.substitute(SESSION_ID_BRACKETS, WsrpUrlRewriterUtilities.encode(sessionID, "UTF-8"));
            }
            if (userContextKey != null) {
                urlTemplate.substitute(USER_CONTEXT_KEY_BRACKETS, WsrpUrlRewriterUtilities.encode(userContextKey, "UTF-8"));
            }
            if (url != null) {
                urlTemplate.substitute(URL_BRACKETS, WsrpUrlRewriterUtilities.encode(url, "UTF-8"));
            }
            if (urlType != null) {
                urlTemplate.substitute(URL_TYPE_BRACKETS, WsrpUrlRewriterUtilities.encode(urlType, "UTF-8"));
            }
            if (windowState != null) {
                urlTemplate.substitute(WINDOW_STATE_BRACKETS, WsrpUrlRewriterUtilities.encode(windowState, "UTF-8"));
            }

            return urlTemplate.format();
        } catch (WsrpUrlRewriterException cause) {
            debug.out("rewriteURL failed:", cause);
            throw cause;
        } catch (Exception cause) {
            debug.out("rewriteURL failed:", cause);
            throw WsrpUrlRewriterUtilities.createInternalError(cause);
        }
    }

    /**
     * Absolutifies the given {@link org.apache.beehive.netui.core.urls.MutableURI}
     * through the rewriter context.
     * 
     * @param servletContext the servlet context for the request
     * @param request the request for the URI
     * @param response the response for the request
     * @param isSecure indicates whether the URI should be secure
     * @param uri the URI that is absolutified
     * @throws WsrpUrlRewriterException
     *             exception indicating the inability to absolutify the given
     *             {@link org.apache.beehive.netui.core.urls.MutableURI}
     * @return the absolutified URL
     */
    public String absolutifyURL(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, boolean isSecure, MutableURI uri) throws WsrpUrlRewriterException {
        // Absolutifying is left entirely to the context. Unlike the other public methods, this one
        // adds no debug output and no exception wrapping.
        return context.absolutifyUrl(servletContext, request, response, isSecure, uri);
    }

    //
    // private methods
    //

    private String getTemplate(WsrpUrlType wsrpUrlType, IUrlTemplates templates) {
        // A null template set yields a null template, and the caller turns that into an exception.
        if (templates == null) {
            return null;
        }
        String template = null;

        // The secure and plain variants of each type are checked separately. Any type not listed
        // here, including a future one, maps to no template.
        if (WsrpUrlType.SECURE_BLOCKING_ACTION_URL_TYPE.equals(wsrpUrlType)) {
            template = templates.getSecureBlockingActionTemplate();
        } else if (WsrpUrlType.BLOCKING_ACTION_URL_TYPE.equals(wsrpUrlType)) {
            template = templates.getBlockingActionTemplate();
        } else if (WsrpUrlType.SECURE_RESOURCE_URL_TYPE.equals(wsrpUrlType)) {
            template = templates.getSecureResourceTemplate();
        } else if (WsrpUrlType.RESOURCE_URL_TYPE.equals(wsrpUrlType)) {
            template = templates.getResourceTemplate();
        } else if (WsrpUrlType.SECURE_RENDER_URL_TYPE.equals(wsrpUrlType)) {
            template = templates.getSecureRenderTemplate();
        } else if (WsrpUrlType.RENDER_URL_TYPE.equals(wsrpUrlType)) {
            template = templates.getRenderTemplate();
        } else if (WsrpUrlType.STANDALONE_URL_TYPE.equals(wsrpUrlType)) {
            template = templates.getStandaloneTemplate();
        } else if (WsrpUrlType.SECURE_STANDALONE_URL_TYPE.equals(wsrpUrlType)) {
            template = templates.getSecureStandaloneTemplate();
        }

        return template;
    }

    // The passthru token uses "&amp;" when the template separates it with "&amp;" on either side.
    private static boolean inferAmpEntityUsageForPassthru(String template) {
        // Decides whether the passthru value should join its parameters with "&amp;". The answer
        // is true only when the {wlp-passthru} token directly touches "&amp;" on its left or
        // right. For example, in "a=1&amp;{wlp-passthru}" the token starts at index 8, and the 5
        // characters before it, 3 to 8, are "&amp;", so the result is true. The built-in consumer
        // templates write "&amp;wlp-passthru={wlp-passthru}/wsrp_rewrite", where the token follows
        // "=" and precedes "/", so for them the result is false.
        final boolean useAmpEntity;
        if (template == null) {
            useAmpEntity = false;
        } else {
            String token = PASSTHRU_BRACKETS;
            int index = template.indexOf(token);
            if (index < 0) {
                useAmpEntity = false;
            } else {
                int tokenLength = token.length();
                // The index >= 5 test keeps the left comparison from starting before the first
                // character. A token at the very start of the template can only match on its right
                // side.
                if (index >= AMP_ENTITY.length()
                        && template.regionMatches(index - AMP_ENTITY.length(), AMP_ENTITY, 0, AMP_ENTITY.length())) {
                    useAmpEntity = true;
                } else if (index + tokenLength + AMP_ENTITY.length() <= template.length()
                        && template.regionMatches(index + tokenLength, AMP_ENTITY, 0, AMP_ENTITY.length())) {
                    useAmpEntity = true;
                } else {
                    useAmpEntity = false;
                }
            }
        }
        return useAmpEntity;
    }

    public static IUrlTemplates getConsumerRewriteTemplates(ServletContext servletContext, boolean passthru) {
        final IUrlTemplates consumerRewriteTemplates;
        // The passthru variant is returned only when the caller asks for it and the servlet
        // context enables the token. Otherwise the plain templates are returned, and they contain
        // no {wlp-passthru}.
        if (isWlpPassthruTokenEnabled(servletContext) && passthru) {
            consumerRewriteTemplates = WsrpUrlRewriter.consumerRewriteTemplatesWithPassthru;
        } else {
            consumerRewriteTemplates = WsrpUrlRewriter.consumerRewriteTemplates;
        }
        return consumerRewriteTemplates;
    }

    // Enabled unless the init parameter is "false"; the result is cached as a context attribute.
    private static boolean isWlpPassthruTokenEnabled(ServletContext servletContext) {
        // The init parameter is read only on the first call for a servlet context. The result is
        // then cached as a context attribute under the same name. Two threads racing on the first
        // call compute the same value.
        Object value = servletContext.getAttribute(WLP_PASSTHRU_TOKEN_ENABLED);
        if (value == null) {
            String initParameter = servletContext.getInitParameter(WLP_PASSTHRU_TOKEN_ENABLED);
            // Only the exact, case-sensitive string "false" disables the token. A missing
            // parameter, "FALSE" or any other value enables it.
            value = new Boolean(!"false".equals(initParameter));
            servletContext.setAttribute(WLP_PASSTHRU_TOKEN_ENABLED, value);
        }
        // An attribute set by other code counts as enabled unless it equals Boolean.FALSE. A
        // String "false" therefore still enables the token.
        return !Boolean.FALSE.equals(value);
    }

    //
    // framework context setting
    //
    public final boolean isFrameworkContextEnabled() {
        return frameworkContextEnabled;
    }

    /**
     * This takes effect on the next rewriteURL call. A call already in progress has read the flag
     * before this change.
     */
    public final void setFrameworkContextEnabled(boolean frameworkContextEnabled) {
        this.frameworkContextEnabled = frameworkContextEnabled;
    }

    //
    // private static methods
    //

    private static IUrlTemplates createConsumerRewriteTemplates() {
        UrlTemplates consumerRewriteTemplates = new UrlTemplates();
        // Only the two default templates carry the user context key, portlet handle, portlet
        // instance key and fragment id tokens. getTemplate never returns a default template.
        consumerRewriteTemplates.setSecureDefaultTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-navigationalState={wsrp-navigationalState}" + "&amp;wsrp-interactionState={wsrp-interactionState}" + "&amp;wsrp-mode={wsrp-mode}" + "&amp;wsrp-windowState={wsrp-windowState}" + "&amp;wsrp-userContextKey={wsrp-userContextKey}" + "&amp;wsrp-portletHandle={wsrp-portletHandle}" + "&amp;wsrp-portletInstanceKey={wsrp-portletInstanceKey}" + "&amp;wsrp-fragmentId={wsrp-fragmentId}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setDefaultTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-navigationalState={wsrp-navigationalState}" + "&amp;wsrp-interactionState={wsrp-interactionState}" + "&amp;wsrp-mode={wsrp-mode}" + "&amp;wsrp-windowState={wsrp-windowState}" + "&amp;wsrp-userContextKey={wsrp-userContextKey}" + "&amp;wsrp-portletHandle={wsrp-portletHandle}" + "&amp;wsrp-portletInstanceKey={wsrp-portletInstanceKey}" + "&amp;wsrp-fragmentId={wsrp-fragmentId}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setSecureBlockingActionTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-navigationalState={wsrp-navigationalState}" + "&amp;wsrp-interactionState={wsrp-interactionState}" + "&amp;wsrp-mode={wsrp-mode}" + "&amp;wsrp-windowState={wsrp-windowState}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setBlockingActionTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-navigationalState={wsrp-navigationalState}" + "&amp;wsrp-interactionState={wsrp-interactionState}" + "&amp;wsrp-mode={wsrp-mode}" + "&amp;wsrp-windowState={wsrp-windowState}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setSecureRenderTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-navigationalState={wsrp-navigationalState}" + "&amp;wsrp-interactionState={wsrp-interactionState}" + "&amp;wsrp-mode={wsrp-mode}" + "&amp;wsrp-windowState={wsrp-windowState}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setRenderTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-navigationalState={wsrp-navigationalState}" + "&amp;wsrp-interactionState={wsrp-interactionState}" + "&amp;wsrp-mode={wsrp-mode}" + "&amp;wsrp-windowState={wsrp-windowState}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "/wsrp_rewrite");
        // The resource templates omit the navigational state, interaction state, mode and window
        // state tokens. This matches rewriteURL, which resolves none of those for resource types.
        consumerRewriteTemplates.setSecureResourceTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setResourceTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setSecureStandaloneTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-navigationalState={wsrp-navigationalState}" + "&amp;wsrp-interactionState={wsrp-interactionState}" + "&amp;wsrp-mode={wsrp-mode}" + "&amp;wsrp-windowState={wsrp-windowState}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setStandaloneTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-navigationalState={wsrp-navigationalState}" + "&amp;wsrp-interactionState={wsrp-interactionState}" + "&amp;wsrp-mode={wsrp-mode}" + "&amp;wsrp-windowState={wsrp-windowState}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "/wsrp_rewrite");
        return consumerRewriteTemplates;
    }

    /**
     * This set must mirror the plain set in createConsumerRewriteTemplates entry for entry. The
     * only difference is a trailing "&amp;wlp-passthru={wlp-passthru}" before "/wsrp_rewrite".
     */
    private static IUrlTemplates createConsumerRewriteTemplatesWithWlpPassthruToken() {
        UrlTemplates consumerRewriteTemplates = new UrlTemplates();
        consumerRewriteTemplates.setSecureDefaultTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-navigationalState={wsrp-navigationalState}" + "&amp;wsrp-interactionState={wsrp-interactionState}" + "&amp;wsrp-mode={wsrp-mode}" + "&amp;wsrp-windowState={wsrp-windowState}" + "&amp;wsrp-userContextKey={wsrp-userContextKey}" + "&amp;wsrp-portletHandle={wsrp-portletHandle}" + "&amp;wsrp-portletInstanceKey={wsrp-portletInstanceKey}" + "&amp;wsrp-fragmentId={wsrp-fragmentId}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "&amp;wlp-passthru={wlp-passthru}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setDefaultTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-navigationalState={wsrp-navigationalState}" + "&amp;wsrp-interactionState={wsrp-interactionState}" + "&amp;wsrp-mode={wsrp-mode}" + "&amp;wsrp-windowState={wsrp-windowState}" + "&amp;wsrp-userContextKey={wsrp-userContextKey}" + "&amp;wsrp-portletHandle={wsrp-portletHandle}" + "&amp;wsrp-portletInstanceKey={wsrp-portletInstanceKey}" + "&amp;wsrp-fragmentId={wsrp-fragmentId}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "&amp;wlp-passthru={wlp-passthru}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setSecureBlockingActionTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-navigationalState={wsrp-navigationalState}" + "&amp;wsrp-interactionState={wsrp-interactionState}" + "&amp;wsrp-mode={wsrp-mode}" + "&amp;wsrp-windowState={wsrp-windowState}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "&amp;wlp-passthru={wlp-passthru}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setBlockingActionTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-navigationalState={wsrp-navigationalState}" + "&amp;wsrp-interactionState={wsrp-interactionState}" + "&amp;wsrp-mode={wsrp-mode}" + "&amp;wsrp-windowState={wsrp-windowState}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "&amp;wlp-passthru={wlp-passthru}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setSecureRenderTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-navigationalState={wsrp-navigationalState}" + "&amp;wsrp-interactionState={wsrp-interactionState}" + "&amp;wsrp-mode={wsrp-mode}" + "&amp;wsrp-windowState={wsrp-windowState}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "&amp;wlp-passthru={wlp-passthru}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setRenderTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-navigationalState={wsrp-navigationalState}" + "&amp;wsrp-interactionState={wsrp-interactionState}" + "&amp;wsrp-mode={wsrp-mode}" + "&amp;wsrp-windowState={wsrp-windowState}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "&amp;wlp-passthru={wlp-passthru}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setSecureResourceTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "&amp;wlp-passthru={wlp-passthru}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setResourceTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "&amp;wlp-passthru={wlp-passthru}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setSecureStandaloneTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-navigationalState={wsrp-navigationalState}" + "&amp;wsrp-interactionState={wsrp-interactionState}" + "&amp;wsrp-mode={wsrp-mode}" + "&amp;wsrp-windowState={wsrp-windowState}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "&amp;wlp-passthru={wlp-passthru}" + "/wsrp_rewrite");
        consumerRewriteTemplates.setStandaloneTemplate("wsrp_rewrite?" + "wsrp-urlType={wsrp-urlType}" + "&amp;wsrp-secureURL={wsrp-secureURL}" + "&amp;wsrp-url={wsrp-url}" + "&amp;wsrp-requiresRewrite={wsrp-requiresRewrite}" + "&amp;wsrp-navigationalState={wsrp-navigationalState}" + "&amp;wsrp-interactionState={wsrp-interactionState}" + "&amp;wsrp-mode={wsrp-mode}" + "&amp;wsrp-windowState={wsrp-windowState}" + "&amp;wsrp-sessionID={wsrp-sessionID}" + "&amp;wlp-passthru={wlp-passthru}" + "/wsrp_rewrite");
        return consumerRewriteTemplates;
    }
}
