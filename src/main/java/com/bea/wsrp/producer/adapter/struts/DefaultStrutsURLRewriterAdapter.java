/*
 * Adapts Struts URL rewriting to WSRP URL rewriting. Each name or URL goes first to a
 * WsrpUrlRewriter, which is created on first use. The result then goes to the next Struts rewriter
 * in the chain, if there is one. rewriteURL maps the Struts URL type string to a WsrpUrlType and
 * parses the URL into a MutableURI and its query parameters before delegating. createActionURL
 * builds a Struts action mapping URL and sends it through rewriteURL. A WsrpUrlRewriterException
 * is logged and rethrown unchanged, and any other exception is logged and wrapped by
 * createInternalError.
 */
package com.bea.wsrp.producer.adapter.struts;

import com.bea.p13n.util.debug.Debug;
import com.bea.struts.adapter.util.rewriter.DefaultStrutsURLRewriter;
import com.bea.struts.adapter.util.rewriter.StrutsURLRewriter;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriter;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterAdapter;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterContext;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterException;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterUtilities;
import com.bea.wsrp.producer.adapter.WsrpUrlType;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.beehive.netui.core.urls.MutableURI;
import org.apache.struts.util.RequestUtils;

/**
 * Struts URL rewriter that delegates to a {@link WsrpUrlRewriter}.
 */
public class DefaultStrutsURLRewriterAdapter extends DefaultStrutsURLRewriter
        implements WsrpUrlRewriterAdapter
{
    /**
     * Set by the one-argument constructor, or filled on first use by getWsrpUrlRewriter when still
     * null.
     */
    private WsrpUrlRewriter wsrpUrlRewriter;

    /**
     * Assigned during construction through getClass(), so a subclass instance logs under its own
     * runtime class rather than this one.
     */
    protected final Debug debug = getDebug();

    private Debug getDebug()
    {
        return Debug.getInstance(getClass());
    }

    /**
     * Empty constructor.
     */
    public DefaultStrutsURLRewriterAdapter()
    {
    }

    /**
     * Construct.
     * 
     * @param wsrpUrlRewriter
     */
    public DefaultStrutsURLRewriterAdapter(WsrpUrlRewriter wsrpUrlRewriter)
    {
        this.wsrpUrlRewriter = wsrpUrlRewriter;
    }

    /**
     * The first call builds the rewriter through createWsrpUrlRewriter and stores it, so later
     * calls share one rewriter and its context.
     */
    public WsrpUrlRewriter getWsrpUrlRewriter()
    {
        if (this.wsrpUrlRewriter == null)
            this.wsrpUrlRewriter = createWsrpUrlRewriter();
        return this.wsrpUrlRewriter;
    }

    /**
     * Factory method.
     * 
     * @return a new instance
     */
    protected WsrpUrlRewriter createWsrpUrlRewriter()
    {
        // The context comes from the overridable factory below; a subclass that supplies no
        // context leaves the WsrpUrlRewriter built with null.
        WsrpUrlRewriterContext context = createWsrpUrlRewriterContext();
        return new WsrpUrlRewriter(context);
    }

    /**
     * Factory method.
     * 
     * @return a new instance
     */
    protected WsrpUrlRewriterContext createWsrpUrlRewriterContext()
    {
        // The base class supplies no context; subclasses such as StrutsUrlRewriter override this
        // to return theirs.
        return null;
    }

    // Implementation of StrutsURLRewriter
    // -----------------------------------

    @Override
    public String rewriteName(ServletContext context,
            ServletRequest servletRequest, String name)
    {
        try
        {
            // Assertions run only when enabled; otherwise a wrong request type fails at the cast
            // below, and the general catch wraps that ClassCastException as an internal error.
            assert(servletRequest instanceof HttpServletRequest);

            debug.out("rewriteName name:", name); // $NON-NLS-1$

            String rewritten = getWsrpUrlRewriter().rewriteName(context,
                    (HttpServletRequest) servletRequest, name);
            debug.out("rewriteName rewritten:", rewritten); // $NON-NLS-1$

            // Allow chained rewriters
            StrutsURLRewriter next = this.getNextRewriter();
            // Chaining passes the WSRP-rewritten name to the next rewriter, not the original name,
            // so the rewrites are applied in order.
            if (next != null)
            {
                rewritten = next.rewriteName(context, servletRequest,
                        rewritten);
                debug.out("rewriteName rewritten (chain):", rewritten); // $NON-NLS-1$
            }

            return rewritten;
        }
        catch (WsrpUrlRewriterException e)
        {
            debug.out("rewriteName failed:", e); //$NON-NLS-1$
            // This exception propagates without a throws clause, so it is unchecked. Its catch
            // must come before the general Exception catch, or the compiler rejects the later,
            // narrower clause.
            throw e;
        }
        catch (Exception e)
        {
            debug.out("rewriteName failed:", e); //$NON-NLS-1$
            // Any other failure, including a cast failure or an error raised inside the delegate,
            // reaches callers as an internal error.
            throw WsrpUrlRewriterUtilities.createInternalError(e);
        }
    }

    @Override
    public String rewriteURL(ServletContext context,
            ServletRequest servletRequest, ServletResponse servletResponse,
            String url, String strutsURLType)
    {
        try
        {
            assert(context != null);
            assert(servletRequest instanceof HttpServletRequest);
            assert(servletResponse instanceof HttpServletResponse);

            debug.out("rewriteURL beehiveURLType:", strutsURLType); // $NON-NLS-1$
            debug.out("rewriteURL url:", url); // $NON-NLS-1$

             // An unrecognised or null type throws here, before any parsing happens.
             WsrpUrlType wsrpUrlType = findWsrpUrlTypeByStrutsURLType(strutsURLType);
             debug.out("rewriteURL wsrpUrlType:", wsrpUrlType); // $NON-NLS-1$

            // A null URL is parsed as an empty string, so the delegate always receives a
            // MutableURI.
            MutableURI mutableURL = new MutableURI((url == null) ? "" : url,
                    true); // $NON-NLS-1$

            // The query parameters are taken from the parsed URI and handed over separately, so
            // the rewriter context can filter or re-add them.
            Map<String, List<String>> parameters = mutableURL.getParameters();

            String rewritten = getWsrpUrlRewriter().rewriteURL(context,
                    (HttpServletRequest) servletRequest,
                    (HttpServletResponse) servletResponse, wsrpUrlType,
                    mutableURL, parameters);
            debug.out("rewriteURL rewritten:", rewritten); // $NON-NLS-1$

            // Allow chained rewriters
            StrutsURLRewriter next = this.getNextRewriter();
            if (next != null)
            {
                // The next rewriter gets the WSRP-rewritten URL together with the original Struts
                // type string.
                rewritten = next.rewriteURL(context, servletRequest, servletResponse,
                        rewritten, strutsURLType);
                debug.out("rewriteName rewritten (chain):", rewritten); // $NON-NLS-1$
            }

            return rewritten;
        }
        catch (WsrpUrlRewriterException e)
        {
            debug.out("rewriteURL failed:", e); //$NON-NLS-1$
            throw e;
        }
        catch (Exception e)
        {
            debug.out("rewriteURL failed:", e); //$NON-NLS-1$
            throw WsrpUrlRewriterUtilities.createInternalError(e);
        }
    }

    /**
     * Maps exactly four Struts types: secure and unsecure actions become blocking action URL
     * types, and secure and unsecure resources become resource URL types. For example,
     * ACTION_UNSECURE maps to BLOCKING_ACTION_URL_TYPE. The constants call equals, so a null
     * argument does not cause a NullPointerException and ends in the unrecognised-type exception
     * instead.
     */
    public static WsrpUrlType findWsrpUrlTypeByStrutsURLType(String strutsURLType)
    {
        WsrpUrlType wsrpUrlType = null;

        if (StrutsURLRewriter.ACTION_SECURE.equals(strutsURLType))
        {
            wsrpUrlType = WsrpUrlType.SECURE_BLOCKING_ACTION_URL_TYPE;
        }
        else if (StrutsURLRewriter.ACTION_UNSECURE.equals(strutsURLType))
        {
            wsrpUrlType = WsrpUrlType.BLOCKING_ACTION_URL_TYPE;
        }
        else if (StrutsURLRewriter.RESOURCE_SECURE.equals(strutsURLType))
        {
            wsrpUrlType = WsrpUrlType.SECURE_RESOURCE_URL_TYPE;
        }
        else if (StrutsURLRewriter.RESOURCE_UNSECURE.equals(strutsURLType))
        {
            wsrpUrlType = WsrpUrlType.RESOURCE_URL_TYPE;
        }

        if (wsrpUrlType == null)
        {   
            throw WsrpUrlRewriterUtilities
                    .createUnrecognizedStrutsURLTypeException(strutsURLType);
        }
        return wsrpUrlType;
    }

    /**
     * Turns a Struts action name into its mapped URL through RequestUtils, then runs the full
     * rewrite, including the chain, through rewriteURL using the page's context, request and
     * response.
     */
    public String createActionURL(PageContext pageContext, String action,
            String strutsURLType)
    {
        try
        {
            debug.out("createActionURL action:", action); // $NON-NLS-1$

            debug.out("createActionURL strutsURLType:", strutsURLType); // $NON-NLS-1$

            final String url = RequestUtils.getActionMappingURL(action,
                    pageContext);
            debug.out("createActionURL url:", url); //$NON-NLS-1$

            final String rewritten = rewriteURL(pageContext.getServletContext(),
                    pageContext.getRequest(), pageContext.getResponse(), url,
                    strutsURLType);
            debug.out("createActionURL rewritten:", rewritten); //$NON-NLS-1$

            return rewritten;
        }
        catch (WsrpUrlRewriterException e)
        {
            debug.out("createActionURL failed:", e); //$NON-NLS-1$
            throw e;
        }
        catch (Exception e)
        {
            debug.out("createActionURL failed:", e); //$NON-NLS-1$
            throw WsrpUrlRewriterUtilities.createInternalError(e);
        }
    }

    /**
     * Always reports false.
     */
    public boolean isStandAloneForward()
    {
        return false;
    }
}
