// Stand-in for the portal framework's scoped-content runner (host code, not part of this project).
package com.bea.portlet.adapter.scopedcontent;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.beehive.netui.core.urls.URLRewriter;
import org.apache.beehive.netui.core.urls.URLRewriterService;
import org.apache.beehive.netui.pageflow.scoping.internal.ScopedRequestImpl;
import org.apache.beehive.netui.pageflow.scoping.internal.ScopedResponseImpl;

/**
 * Runs a portlet's Struts or page-flow content through the web application's RequestDispatcher,
 * inside the portlet's scope, with the portlet's URL rewriter registered on the request (see
 * {@link URLRewriterService}).
 * <p>
 * An action {@code a} runs by including {@code <module>/a.do} ({@code /x/a.do} for an action
 * {@code /x/a}; the module is the RequestState's module, else the directory of its URI). Its
 * output, headers, cookies and redirect are captured, not sent. The page it names next is the
 * target of a forward through the request's dispatcher, or of a Struts forward when the Struts
 * controller is {@link com.bea.struts.adapter.ScopedRequestProcessor}, or the value of request
 * attribute {@link #FORWARD_ATTRIBUTE}. The request attributes the action sets are kept for the
 * renders of its scope. A render includes the current page, after running the action (or the
 * refresh action) first when there is no current page or a refresh action.
 */
public class ScopedContentStub
{
    /** Request attribute an action may set to the (context- or action-relative) page to show next. */
    public static final String FORWARD_ATTRIBUTE = "com.bea.portlet.adapter.scopedcontent.forward";
    /** Request attribute present (Boolean.TRUE) while an action runs captured. */
    public static final String CAPTURE_ATTRIBUTE = "com.bea.portlet.adapter.scopedcontent.capture";
    /** Request attribute holding the form handed to the action or page. */
    public static final String FORM_ATTRIBUTE = "com.bea.portlet.adapter.scopedcontent.form";
    /** Request attribute holding the RequestState while content runs. */
    public static final String STATE_ATTRIBUTE = "com.bea.portlet.adapter.scopedcontent.state";

    protected final URLRewriter rewriter;

    public ScopedContentStub(URLRewriter rewriter)
    {
        this.rewriter = rewriter;
    }

    /**
     * Renders the content into the response.
     *
     * @param actionPerformed true when an action just ran, so no refresh action runs first
     * @param form            a form to hand to the page, or null
     * @param registerRewriter true to register the URL rewriter for the page
     * @param restoreAttributes true to set the attributes kept from the last action of the scope
     */
    public void render(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext,
                       RequestState state, boolean actionPerformed, Object form, boolean registerRewriter,
                       boolean restoreAttributes) throws ServletException, IOException
    {
        String page = state.getCurrentContentUri();
        boolean refresh = state.getRefreshAction() != null && !actionPerformed;
        if (page == null || refresh)
        {
            RequestState run = copy(state);
            if (refresh)
                run.setAction(state.getRefreshAction());
            ResponseState result = processAction(request, response, servletContext, run, true);
            if (result.isRedirect())
                throw new ServletException("Cannot redirect to " + result.getCurrentContentUri() + " while rendering");
            if (result.getCurrentContentUri() == null)
            {
                writeOutput(response, result.getOutput());
                return;
            }
            page = result.getCurrentContentUri();
        }
        ScopedRequestImpl scoped = new ScopedRequestImpl(request, state.getScopeKey());
        if (restoreAttributes)
            PersistedRequestAttributes.restore(request, state.getPersistenceKey(), scoped);
        if (form == null)
            form = state.getForwardedForm();
        dispatch(servletContext, page, scoped, response, state, form, registerRewriter ? rewriter : null);
    }

    /** Runs the state's action ("begin" when none) captured and reports what it did. */
    public ResponseState processAction(HttpServletRequest request, HttpServletResponse response,
                                       ServletContext servletContext, RequestState state, boolean persistAttributes)
        throws ServletException, IOException
    {
        String action = state.getAction() == null ? "begin" : state.getAction();
        String path = actionPath(state, action);
        ScopedRequestImpl scoped = new ScopedRequestImpl(request, state.getScopeKey());
        ScopedResponseImpl captured = new ScopedResponseImpl(response, true);
        scoped.setCapturing(true);
        scoped.setAttribute(CAPTURE_ATTRIBUTE, Boolean.TRUE);
        String next;
        try
        {
            dispatch(servletContext, path, scoped, captured, state, state.getForwardedForm(), rewriter);
            next = scoped.getCapturedForward();
            if (next == null)
                next = (String) scoped.getAttribute(FORWARD_ATTRIBUTE);
        }
        finally
        {
            scoped.removeAttribute(CAPTURE_ATTRIBUTE);
            scoped.removeAttribute(FORWARD_ATTRIBUTE);
        }
        if (captured.getError() != null)
            throw new ServletException("Action " + path + " failed: " + captured.getError());
        if (persistAttributes)
            PersistedRequestAttributes.save(request, state.getPersistenceKey(), scoped.getSetAttributes(),
                                            new PersistedRequestAttributes.Strategy());
        ResponseState result = new ResponseState();
        String module = action.startsWith("/") ? path.substring(0, path.lastIndexOf('/')) : state.getModule();
        result.set(captured.isRedirect() ? captured.getRedirectURI() : ScopedRequestImpl.resolve(path, next),
                   captured.isRedirect(), module, captured.getHeaders(), captured.getCapturedOutput());
        return result;
    }

    /** The directory actions of the current content are relative to, with a trailing '/', or "". */
    public String getModulePath(HttpServletRequest request, ServletContext servletContext)
    {
        RequestState state = (RequestState) request.getAttribute(STATE_ATTRIBUTE);
        String base = state == null ? "" : moduleBase(state);
        return base.length() == 0 ? "" : base + "/";
    }

    /** Includes a path with the scope's attributes set, removing them again afterwards. */
    protected void dispatch(ServletContext servletContext, String path, ScopedRequestImpl request,
                            HttpServletResponse response, RequestState state, Object form, URLRewriter rewriter)
        throws ServletException, IOException
    {
        RequestDispatcher dispatcher = servletContext.getRequestDispatcher(path);
        if (dispatcher == null)
            throw new ServletException("No content at " + path);
        Object oldState = request.getAttribute(STATE_ATTRIBUTE);
        URLRewriter oldRewriter = URLRewriterService.getURLRewriter(request);
        request.setAttribute(STATE_ATTRIBUTE, state);
        // the content sees its own path, not the path info of the SOAP request
        request.setForwardedURI(path.split("\\?")[0]);
        if (form != null)
            request.setAttribute(FORM_ATTRIBUTE, form);
        if (rewriter != null)
            URLRewriterService.registerURLRewriter(request, rewriter);
        try
        {
            dispatcher.include(request, response);
        }
        finally
        {
            request.setAttribute(STATE_ATTRIBUTE, oldState);
            request.removeAttribute(FORM_ATTRIBUTE);
            URLRewriterService.registerURLRewriter(request, null);
            URLRewriterService.registerURLRewriter(request, oldRewriter);
        }
    }

    /** The context-relative path an action runs at. */
    protected static String actionPath(RequestState state, String action)
    {
        if (action.endsWith(".do"))
            action = action.substring(0, action.length() - 3);
        return action.startsWith("/") ? action + ".do" : moduleBase(state) + "/" + action + ".do";
    }

    /** The state's module, else the directory of its URI, without a trailing '/'. */
    private static String moduleBase(RequestState state)
    {
        String base = state.getModule() != null ? state.getModule() : state.getUri();
        if (base == null)
            return "";
        int slash = base.lastIndexOf('/');
        if (base.indexOf('.', slash + 1) >= 0)
            base = base.substring(0, Math.max(slash, 0));
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /** Writes captured bytes through whichever of stream or writer the response allows. */
    private static void writeOutput(HttpServletResponse response, byte[] output) throws IOException
    {
        try
        {
            response.getOutputStream().write(output);
        }
        catch (IllegalStateException writerInUse)
        {
            String enc = response.getCharacterEncoding();
            response.getWriter().write(new String(output, enc == null ? "ISO-8859-1" : enc));
        }
    }

    private static RequestState copy(RequestState s)
    {
        RequestState c = new RequestState();
        c.setAction(s.getAction());
        c.setUri(s.getUri());
        c.setModule(s.getModule());
        c.setScopeKey(s.getScopeKey());
        c.setPersistedStateScopeKeyOverride(s.getPersistedStateScopeKeyOverride());
        c.setListenTo(s.getListenTo());
        c.setForwardedForm(s.getForwardedForm());
        return c;
    }
}
