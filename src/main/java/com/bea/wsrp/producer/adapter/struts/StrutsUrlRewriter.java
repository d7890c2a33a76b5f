/*
 * Supplies DefaultStrutsURLRewriterAdapter with a rewriter context for one Struts portlet. That
 * context carries the producer templates, the portlet handle, the instance key and the user
 * context key. For action URLs the context adds _module, a module-qualified _action and, when no
 * action name is found, _action_path. It then copies the URL's own parameters, skipping the
 * excluded names. The navigational state is always the portlet state in opaque form, whatever the
 * URL type.
 */
package com.bea.wsrp.producer.adapter.struts;

import com.bea.portlet.adapter.scopedcontent.AdapterFactory;
import com.bea.portlet.adapter.scopedcontent.ScopedContentStub;
import com.bea.wsrp.model.markup.IUrlTemplates;
import com.bea.wsrp.producer.adapter.DefaultWsrpUrlRewriterContextBase;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriter;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterContext;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterContextBase;
import com.bea.wsrp.producer.adapter.WsrpUrlType;
import com.bea.wsrp.producer.container.BasePortletState;
import com.bea.wsrp.producer.descriptor.WindowMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.beehive.netui.core.urls.MutableURI;
import org.apache.struts.util.RequestUtils;

/**
 * This class implements the url rewriter for Struts portlets.
 */
public class StrutsUrlRewriter extends DefaultStrutsURLRewriterAdapter
{
    /**
     * Parameters with these names are left out when the URL's own parameters are copied into the
     * query string.
     */
    private final static Set<String> excludedParameterNames = new HashSet<String>(
            Arrays.asList(new String[] {"_mode", "_state", "_windowLabel",
                    "_nfpb", "_nfto"}));

    /**
     * The superclass asks for this context only when it first builds its WsrpUrlRewriter, after
     * this constructor has set the field.
     */
    private final StrutsUrlRewriterContext wsrpUrlRewriterContext;

    public StrutsUrlRewriter(IUrlTemplates producerRewriteTemplates,
            BasePortletState portletState, WindowMode windowMode)
    {
        wsrpUrlRewriterContext = new StrutsUrlRewriterContext(
                producerRewriteTemplates, portletState, windowMode);
    }

    @Override
    protected WsrpUrlRewriterContext createWsrpUrlRewriterContext()
    {
        return wsrpUrlRewriterContext;
    }

    private final class StrutsUrlRewriterContext extends
            DefaultWsrpUrlRewriterContextBase
    {
        private final AbstractStrutsPortletState portletState;
        private final String module;

        StrutsUrlRewriterContext(IUrlTemplates producerRewriteTemplates,
                BasePortletState portletState, WindowMode windowMode)
        {
            assert(portletState instanceof AbstractStrutsPortletState);
            assert(windowMode != null);

            this.portletState = (AbstractStrutsPortletState) portletState;

            // Same module choice as in StrutsPortletAdapter; the cast requires the state to be a
            // StrutsPortletState.
            String _module = ((StrutsPortletState) portletState).getModule();
            if (_module == null)
                _module = windowMode.getContentUri();

            this.module = _module;

            // These values let the inherited context build template-based URLs for this portlet.
            setProducerRewriteTemplates(producerRewriteTemplates);
            setPortletHandle(portletState.getPortletHandle());
            setPortletInstanceKey(portletState.getPortletInstanceKey());
            setUserContextKey(portletState.getUserContextKey());
        }

        @Override
        protected void getInteractionStateQueryString(
                WsrpUrlRewriter wsrpUrlRewriter, ServletContext servletContext,
                HttpServletRequest request, HttpServletResponse response,
                WsrpUrlType wsrpUrlType, MutableURI uri,
                Map<String, List<String>> parameters,
                WsrpUrlRewriterContextBase.QueryStringBuilder queryStringBuilder)
                throws Exception
        {
            // Action URLs carry the module and the module-qualified action
            if (wsrpUrlType.isActionUrlType())
            {
                queryStringBuilder.addParameter("_module", module, true); //$NON-NLS-1$

                final String path = uri.getPath();
                // When getBaseName yields null, the action becomes NULL_ACTION and the path is
                // sent on as _action_path.
                String action = getBaseName(path, ".do"); //$NON-NLS-1$

                String actionPath = null;

                if (action == null)
                {
                    action = "NULL_ACTION"; //$NON-NLS-1$
                    // Pass thru the actionPath
                    actionPath = trimContextPath(request, path);
                }

                if (action != null)
                {
                    String contextPath = servletContext.getContextPath();

                    String relativePath;
                    // The context path is stripped before the module lookup. For example, context
                    // /app and path /app/admin/edit.do give /admin/edit.do.
                    if (path.startsWith(contextPath))
                        relativePath = path.substring(contextPath.length());
                    else
                        relativePath = path;

                    String modulePath = RequestUtils.getModuleName(relativePath,
                            servletContext);
                    // A non-empty module such as /admin becomes /admin/, so an action named edit
                    // is sent as /admin/edit.
                    if (modulePath != null && modulePath.length() != 0)
                        modulePath = modulePath + '/';
                    else {
						// When Struts finds no module for the path, the module path comes from the
						// scoped-content stub for this rewriter.
						ScopedContentStub scopedContentStub = AdapterFactory
								.getInstance(StrutsUrlRewriter.this);
						modulePath = scopedContentStub.getModulePath(request, servletContext);
					}

                    if (modulePath != null && modulePath.length() > 0)
                        action = modulePath + action;

                    queryStringBuilder.addParameter("_action", action, true); //$NON-NLS-1$
                }

                if (actionPath != null)
                    queryStringBuilder.addParameter("_action_path", actionPath, true); //$NON-NLS-1$
            }

            // The URL's own parameters follow the added ones, minus the excluded portal names.
            queryStringBuilder.addParameters(parameters, true,
                    false, excludedParameterNames);
        }

        @Override
        public String getNavigationalState(WsrpUrlRewriter wsrpUrlRewriter,
                ServletContext servletContext, HttpServletRequest request,
                HttpServletResponse response, WsrpUrlType wsrpUrlType,
                MutableURI uri, Map<String, List<String>> parameters)
                throws Exception
        {
            return this.portletState.getOpaqueState().toOpaqueForm();
        }
    }
}
