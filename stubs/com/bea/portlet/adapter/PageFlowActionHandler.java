// Stand-in for the portal framework's page-flow action runner (host code, not part of this project).
package com.bea.portlet.adapter;

import com.bea.portlet.adapter.scopedcontent.RequestState;
import com.bea.portlet.adapter.scopedcontent.ResponseState;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/** Runs a page-flow action in a portlet's scope and reports the outcome to its context. */
public class PageFlowActionHandler
{
    private final PageFlowActionHandlerContext context;

    public PageFlowActionHandler(PageFlowActionHandlerContext context)
    {
        this.context = context;
    }

    /**
     * Runs an action of the context's page flow (see
     * {@link com.bea.portlet.adapter.scopedcontent.ScopedContentStub#processAction}); a redirect
     * goes to {@code handleRedirect}, else the page forwarded to becomes the in-progress and
     * current content URI.
     *
     * @param form              a form handed to the action, or null
     * @param listenTo          the portlets listened to, or null for the context's
     * @param persistAttributes true to keep the request attributes the action sets for later renders
     * @param transferHeaders   true to hand the headers the action set to the context
     * @param refreshAction     an action to run instead, or null
     * @param isRefresh         true when this is a refresh, which does not count as a performed action
     */
    public void raiseScopedAction(String action, Object form, List<?> listenTo, boolean persistAttributes,
                                  boolean transferHeaders, String refreshAction, ServletContext servletContext,
                                  boolean isRefresh) throws ServletException, IOException
    {
        RequestState state = new RequestState();
        state.setAction(refreshAction != null ? refreshAction : action);
        state.setUri(context.getContentUri());
        state.setCurrentContentUri(context.getCurrentContentUri());
        state.setScopeKey(context.getPortletId());
        state.setForwardedForm(form);
        state.setListenTo(listenTo != null ? listenTo : context.getListenTo());
        ResponseState result = context.getScopedContentStub().processAction(context.getHttpRequest(),
            context.getHttpResponse(), servletContext, state, persistAttributes);
        if (transferHeaders)
            context.transferHeaders(result.getResponseHeaders());
        if (result.isRedirect())
            context.handleRedirect(result.getCurrentContentUri());
        else if (result.getCurrentContentUri() != null)
        {
            context.setInProgressUri(result.getCurrentContentUri());
            context.setCurrentContentUri(result.getCurrentContentUri());
        }
        context.setPerformedAction(!isRefresh);
    }
}
