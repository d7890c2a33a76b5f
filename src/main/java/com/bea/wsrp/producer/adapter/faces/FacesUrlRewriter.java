/*
 * Adapts the default rewriter to Faces portlets by supplying one rewriter context built from the
 * portlet state. The context copies the handle, the instance key and the user context key at
 * construction. It sends a URL's query parameters, minus the five excluded names, to the
 * interaction-state builder. It answers every navigational-state request with the portlet's whole
 * opaque state.
 */
package com.bea.wsrp.producer.adapter.faces;

import com.bea.wsrp.model.markup.IUrlTemplates;
import com.bea.wsrp.producer.adapter.DefaultURLRewriterAdapter;
import com.bea.wsrp.producer.adapter.DefaultWsrpUrlRewriterContextBase;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriter;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterContext;
import com.bea.wsrp.producer.adapter.WsrpUrlType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.beehive.netui.core.urls.MutableURI;

/**
 * Rewrites the URLs of Faces portlets. Action URLs carry their query parameters as the interaction
 * state (the Faces request finds them there); every URL carries the portlet's navigational state,
 * which holds the view being shown.
 */
public class FacesUrlRewriter extends DefaultURLRewriterAdapter
{
    // parameters that are not copied into the interaction state
    private static final Set<String> excludedParameterNames =
        new HashSet<String>(Arrays.asList("_mode", "_state", "_windowLabel", "_nfpb", "_nfto"));

    /**
     * Created once in the constructor and returned for every URL, so all URLs of one rewriter
     * share the same portlet state object.
     */
    private final FacesUrlRewriterContext wsrpUrlRewriterContext;

    /**
     * @param producerRewriteTemplates the templates when the producer rewrites URLs, else null
     */
    public FacesUrlRewriter(FacesPortletState portletState, IUrlTemplates producerRewriteTemplates)
    {
        wsrpUrlRewriterContext = new FacesUrlRewriterContext(producerRewriteTemplates, portletState);
        setAllowOtherRewriters(false);
    }

    protected WsrpUrlRewriterContext createWsrpUrlRewriterContext()
    {
        return wsrpUrlRewriterContext;
    }

    private static final class FacesUrlRewriterContext extends DefaultWsrpUrlRewriterContextBase
    {
        private final FacesPortletState portletState;

        FacesUrlRewriterContext(IUrlTemplates producerRewriteTemplates, FacesPortletState portletState)
        {
            // The portlet state must not be null, because its keys are read here.
            this.portletState = portletState;
            setProducerRewriteTemplates(producerRewriteTemplates);
            setPortletHandle(portletState.getPortletHandle());
            setPortletInstanceKey(portletState.getPortletInstanceKey());
            setUserContextKey(portletState.getUserContextKey());
        }

        protected void getInteractionStateQueryString(WsrpUrlRewriter wsrpUrlRewriter, ServletContext servletContext,
                                                      HttpServletRequest request, HttpServletResponse response,
                                                      WsrpUrlType wsrpUrlType, MutableURI uri,
                                                      Map<String, List<String>> parameters,
                                                      QueryStringBuilder queryStringBuilder)
            throws Exception
        {
            // Names in the excluded set, such as "_nfpb", are left out. Every other query
            // parameter of the URL goes to the builder.
            queryStringBuilder.addParameters(parameters, true, false, excludedParameterNames);
        }

        public String getNavigationalState(WsrpUrlRewriter wsrpUrlRewriter, ServletContext servletContext,
                                           HttpServletRequest request, HttpServletResponse response,
                                           WsrpUrlType wsrpUrlType, MutableURI uri,
                                           Map<String, List<String>> parameters)
            throws Exception
        {
            // Without an opaque state the base context decides. Otherwise the URL's own parameters
            // play no part in the navigational state.
            if (portletState.getOpaqueState() == null)
                return super.getNavigationalState(wsrpUrlRewriter, servletContext, request, response, wsrpUrlType, uri, parameters);
            // The form is built at each call, so a view set through setContentUri before a URL is
            // written appears in that URL. The form holds every mode's parameters, not only those
            // of the current mode.
            return portletState.getOpaqueState().toOpaqueForm();
        }
    }
}
