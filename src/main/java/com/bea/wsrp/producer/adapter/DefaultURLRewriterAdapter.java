/*
 * Adapts Beehive's DefaultURLRewriter to WSRP rewriting. It maps the Beehive URL type and secure
 * flag to a WsrpUrlType, passes the URI and its parameter map to a WsrpUrlRewriter, and writes the
 * rewritten string back into the MutableURI. The rewriter is either passed to the constructor or
 * built lazily on first use through createWsrpUrlRewriter, which gets its context from
 * createWsrpUrlRewriterContext; a subclass can override either factory. Both rewrite entry points
 * log through the debug field. They rethrow WsrpUrlRewriterException as is and wrap any other
 * exception with WsrpUrlRewriterUtilities.createInternalError.
 */
package com.bea.wsrp.producer.adapter;

import com.bea.p13n.util.debug.Debug;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.beehive.netui.core.urls.MutableURI;
import org.apache.beehive.netui.core.urls.URLType;
import org.apache.beehive.netui.pageflow.internal.DefaultURLRewriter;

public class DefaultURLRewriterAdapter extends DefaultURLRewriter implements WsrpUrlRewriterAdapter
{
    /**
     * Stays null until the second constructor supplies it or getWsrpUrlRewriter creates it; after
     * that the same rewriter serves every later call.
     */
    private WsrpUrlRewriter wsrpUrlRewriter;

    protected final Debug debug;

    /**
     * getClass() returns the runtime class, so a subclass gets a Debug instance for its own class
     * rather than this one.
     */
    private Debug getDebug()
    {
        return Debug.getInstance(getClass());
    }

    public DefaultURLRewriterAdapter()
    {
        this.debug = getDebug();
    }

    /**
     * DefaultURLRewriterAdapter constructor.
     * @param wsrpUrlRewriter The base <code>WsrpUrlRewriter</code> implementation to delegate rewriting to.
     */
    public DefaultURLRewriterAdapter(WsrpUrlRewriter wsrpUrlRewriter)
    {
        // Delegating to this() assigns the final debug field, which would otherwise be left unset
        // on this path.
        this();
        this.wsrpUrlRewriter = wsrpUrlRewriter;
    }

    public WsrpUrlRewriter getWsrpUrlRewriter()
    {
        // Only when no rewriter was given to the constructor is one created here; the result is
        // kept in the field and returned on later calls.
        if (wsrpUrlRewriter == null)
        {
            wsrpUrlRewriter = createWsrpUrlRewriter();
        }
        return wsrpUrlRewriter;
    }

    protected WsrpUrlRewriter createWsrpUrlRewriter()
    {
        WsrpUrlRewriterContext ctx = createWsrpUrlRewriterContext();
        return new WsrpUrlRewriter(ctx);
    }

    protected WsrpUrlRewriterContext createWsrpUrlRewriterContext()
    {
        // Inside this method the name refers to this local class, not to the interface named in
        // the method's return type.
        class WsrpUrlRewriterContext extends WsrpUrlRewriterContextBase
        {
            // use all default behavior
        }
        return new WsrpUrlRewriterContext();
    }

    public String getNamePrefix(ServletContext servletContext, ServletRequest request, String vendorSuffix)
    {
        try
        {
            debug.out("getNamePrefix name:", vendorSuffix);
            String namePrefix = getWsrpUrlRewriter().getNamePrefix(servletContext, request, vendorSuffix);
            // A null prefix from the rewriter becomes the empty string, so this method never
            // returns null.
            if (namePrefix == null)
                namePrefix = "";
            debug.out("getNamePrefix prefix:", namePrefix);
            return namePrefix;
        }
        catch (WsrpUrlRewriterException ex)
        {
            debug.out("getNamePrefix failed:", ex);
            throw ex;
        }
        catch (Exception ex)
        {
            debug.out("getNamePrefix failed:", ex);
            throw WsrpUrlRewriterUtilities.createInternalError(ex);
        }
    }

    public void rewriteURL(ServletContext servletContext, ServletRequest request, ServletResponse response,
                           MutableURI uri, URLType type, boolean needsToBeSecure)
    {
        try
        {
            // Assertions run only when enabled; without them, a request or response that is not an
            // HTTP type fails at the casts below, and the generic catch wraps that failure as an
            // internal error.
            assert servletContext != null;
            assert request instanceof HttpServletRequest;
            assert response instanceof HttpServletResponse;
            assert uri != null;

            // The guard avoids building the URI string when debugging is off.
            if (debug.isOn())
            {
                debug.out("rewriteURL beehiveURLType:", type);
                // needsToBeSecure selects the SECURE_* variants of the WSRP URL type.
                debug.out("rewriteURL secure:", needsToBeSecure);
                debug.out("rewriteURL url:", WsrpUrlRewriterUtilities.getURIString(uri));
            }

            // Throws for Beehive types it cannot map, and that exception goes through the catch
            // clauses below like any other failure.
            WsrpUrlType wsrpUrlType = findWsrpUrlTypeByBeehveURLType(uri, type, needsToBeSecure);
            debug.out("rewriteURL wsrpUrlType:", wsrpUrlType);

            // take parameters...
            Map<String, List<String>> parametersWrapper = uri.getParameters();

            // ...call WSRP rewriter and get result...
            String url = getWsrpUrlRewriter().rewriteURL(servletContext, (HttpServletRequest)request,
                (HttpServletResponse)response, wsrpUrlType, uri, parametersWrapper);
            debug.out("rewriteURL rewritten:", url);

            // ...and reset state in URI
            uri.setURI(url, true);
        }
        catch (WsrpUrlRewriterException ex)
        {
            debug.out("rewriteURL failed:", ex);
            throw ex;
        }
        catch (Exception ex)
        {
            debug.out("rewriteURL failed:", ex);
            throw WsrpUrlRewriterUtilities.createInternalError(ex);
        }
    }

    /**
     * A jpfScopeID parameter wins over the Beehive type. For example, an ACTION URL carrying
     * jpfScopeID maps to STANDALONE_URL_TYPE, or to SECURE_STANDALONE_URL_TYPE when needsToBeSecure is
     * true. A null uri skips that check.
     */
    public static WsrpUrlType findWsrpUrlTypeByBeehveURLType(MutableURI uri, URLType type, boolean needsToBeSecure)
    {
        // The checks run in order, and only the first match counts. For example, RESOURCE with
        // needsToBeSecure false and no jpfScopeID gives RESOURCE_URL_TYPE. A null type, or one
        // that is neither ACTION nor RESOURCE, leaves the value null.
        WsrpUrlType wsrpUrlType = null;
        if ((uri != null) && (uri.getParameter("jpfScopeID") != null))
        {
            if (needsToBeSecure)
                wsrpUrlType = WsrpUrlType.SECURE_STANDALONE_URL_TYPE;
            else
                wsrpUrlType = WsrpUrlType.STANDALONE_URL_TYPE;
        }
        else if (URLType.ACTION.equals(type))
        {
            if (needsToBeSecure)
                wsrpUrlType = WsrpUrlType.SECURE_BLOCKING_ACTION_URL_TYPE;
            else
                wsrpUrlType = WsrpUrlType.BLOCKING_ACTION_URL_TYPE;
        }
        else if (URLType.RESOURCE.equals(type))
        {
            if (needsToBeSecure)
                wsrpUrlType = WsrpUrlType.SECURE_RESOURCE_URL_TYPE;
            else
                wsrpUrlType = WsrpUrlType.RESOURCE_URL_TYPE;
        }
        // A null here means no branch matched, so an unmapped type never reaches the rewriter.
        if (wsrpUrlType == null)
            throw WsrpUrlRewriterUtilities.createUnrecognizedBeehiveURLTypeException(type, needsToBeSecure);
        return wsrpUrlType;
    }
}
