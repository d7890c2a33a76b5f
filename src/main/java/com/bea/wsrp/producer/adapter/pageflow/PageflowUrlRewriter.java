/*
 * Rewrites URLs produced by pageflow portlets for WSRP through one rewriter context that encodes
 * interaction state and navigational state. The constructor builds that context from the producer
 * URL templates and the portlet state, and createWsrpUrlRewriterContext hands back the same
 * context on each call. For action URLs the context derives an _action value, and sometimes a
 * null_action_path, which the Struts adapter's performInteraction later reads to decide whether to
 * run an action. The navigational state it reports is the portlet state's opaque form.
 */
package com.bea.wsrp.producer.adapter.pageflow;

import com.bea.portlet.adapter.scopedcontent.AdapterFactory;
import com.bea.portlet.adapter.scopedcontent.ScopedContentStub;
import com.bea.wsrp.model.markup.IUrlTemplates;
import com.bea.wsrp.producer.adapter.DefaultURLRewriterAdapter;
import com.bea.wsrp.producer.adapter.DefaultWsrpUrlRewriterContextBase;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriter;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterContext;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterContextBase;
import com.bea.wsrp.producer.adapter.WsrpUrlType;
import com.bea.wsrp.producer.adapter.struts.AbstractStrutsPortletState;
import com.bea.wsrp.producer.container.BasePortletState;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.beehive.netui.core.urls.MutableURI;

/**
 * Rewrite URLs for pageflow portlets.
 * 
 */
public class PageflowUrlRewriter extends DefaultURLRewriterAdapter
{
    // parameters that are not copied into the interaction state query string.
    private static final Set<String> excludedParameterNames =
        new HashSet<String>(Arrays.asList("_mode", "_state", "_windowLabel",
                                          "_nfpb", "_nfto"));

    /**
     * Built once per rewriter and shared by every URL it rewrites; it also supplies the templates
     * checked in allowParamsOnFormAction.
     */
    private final PageflowUrlRewriterContext wsrpUrlRewriterContext;

    public PageflowUrlRewriter(IUrlTemplates producerRewriteTemplates,
                               BasePortletState portletState)
    {
        wsrpUrlRewriterContext = new PageflowUrlRewriterContext(producerRewriteTemplates, portletState);
        setAllowOtherRewriters(false);
    }

    protected WsrpUrlRewriterContext createWsrpUrlRewriterContext()
    {
        return wsrpUrlRewriterContext;
    }

    /**
     * Parameters are allowed on form actions only when no producer URL templates are set.
     */
    public boolean allowParamsOnFormAction(ServletContext servletContext,
            ServletRequest request)
    {
        // if we have a Producer-computed URL template then use that.
        IUrlTemplates producerRewriteTemplates =
                wsrpUrlRewriterContext.getProducerRewriteTemplates();
        // Only the presence of producer templates matters here: a non-null template set gives
        // false, a null one gives true.
        if (null != producerRewriteTemplates) return false;
        return true;
    }

    private final class PageflowUrlRewriterContext extends DefaultWsrpUrlRewriterContextBase
    {
        private final AbstractStrutsPortletState portletState;

        PageflowUrlRewriterContext(IUrlTemplates producerRewriteTemplates,
                                   BasePortletState portletState)
        {
            // The assert is checked only when assertions are enabled; otherwise a state of another
            // type fails at the cast on the next line with ClassCastException.
            assert portletState instanceof AbstractStrutsPortletState;
            this.portletState = (AbstractStrutsPortletState) portletState;
            // Copies the templates and the handle, instance key and user context key off the
            // portlet state into the base context.
            setProducerRewriteTemplates(producerRewriteTemplates);
            setPortletHandle(portletState.getPortletHandle());
            setPortletInstanceKey(portletState.getPortletInstanceKey());
            setUserContextKey(portletState.getUserContextKey());
        }

        public IUrlTemplates getProducerRewriteTemplates()
        {
            // Delegates straight to the base class; the enclosing rewriter reads the templates
            // through it in allowParamsOnFormAction.
            return super.getProducerRewriteTemplates();
        }

        /**
         * Adds the interaction state parameters to the passed in query string builder.
         */
        protected void getInteractionStateQueryString(
                WsrpUrlRewriter wsrpUrlRewriter, ServletContext servletContext,
                HttpServletRequest request, HttpServletResponse response,
                WsrpUrlType wsrpUrlType, MutableURI uri,
                Map<String, List<String>> parameters,
                WsrpUrlRewriterContextBase.QueryStringBuilder queryStringBuilder)
                throws Exception
        {
            // Only action URLs get an _action value; other URL types fall through to the parameter
            // copy alone.
            if (wsrpUrlType.isActionUrlType())
            {
                String path = uri.getPath();

                // When getBaseName finds no .do action name it returns null, and a non-empty path
                // is then sent as NULL_ACTION together with that path trimmed of the context path
                // in null_action_path. A null or empty path adds no _action at all.
                String action = getBaseName(path, ".do");
                String actionPath = null;
                String nullActionPath = null;
                if ((action == null) && (path != null) && (path.length() != 0))
                {
                    // pass the original path
                    action = "NULL_ACTION";
                    nullActionPath = trimContextPath(request, path);
                }

                if (action != null) {
                    // The module path is prefixed with no separator, so a module path of /mod/
                    // turns NULL_ACTION into /mod/NULL_ACTION; this is why performInteraction
                    // tests the value with endsWith. A null module path leaves the action
                    // unchanged.
                    ScopedContentStub scopedContentStub = AdapterFactory.getInstance(PageflowUrlRewriter.this);

                    String modulePath = scopedContentStub.getModulePath(request, servletContext);
                    if (modulePath != null) action = modulePath + action;
                    
                    // _action is read back first from the request parameters and otherwise from
                    // the interaction state in performInteraction.
                    queryStringBuilder.addParameter("_action", action, true);
                }
                if (actionPath != null) {
                    queryStringBuilder.addParameter("_action_path", actionPath, true);
                }
                if (nullActionPath != null) {
                    queryStringBuilder.addParameter("null_action_path", nullActionPath, true);
                }
            }

            // add parameters - but exclude the excluded parameter names.
            queryStringBuilder.addParameters(parameters, true, false, excludedParameterNames);
        }

        /**
         * @see WsrpUrlRewriterContextBase
         */
        public String getNavigationalState(WsrpUrlRewriter wsrpUrlRewriter,
                ServletContext servletContext, HttpServletRequest request,
                HttpServletResponse response, WsrpUrlType wsrpUrlType,
                MutableURI uri, Map<String, List<String>> parameters)
                throws Exception
        {
            // Navigational state is the portlet state's whole opaque form, whatever the URL type
            // or the passed parameters.
            return portletState.getOpaqueState().toOpaqueForm();
        }
    }
}
