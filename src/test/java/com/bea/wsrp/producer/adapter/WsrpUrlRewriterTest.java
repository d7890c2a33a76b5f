/*
 * Checks how WsrpUrlType is chosen from Beehive and Struts URL types, and what WsrpUrlRewriter
 * writes. rewrite builds a rewriter over a WsrpUrlRewriterContextBase whose producer templates are
 * set in an instance initializer. It parses the URL with MutableURI and calls rewriteURL with
 * proxy servlet objects from fake. With null templates the result is a consumer rewrite token;
 * with templates, the matching template is filled, and a missing one throws
 * WsrpUrlRewriterException.
 */
package com.bea.wsrp.producer.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.struts.adapter.util.rewriter.StrutsURLRewriter;
import com.bea.wsrp.model.markup.UrlTemplates;
import com.bea.wsrp.producer.adapter.struts.DefaultStrutsURLRewriterAdapter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.beehive.netui.core.urls.MutableURI;
import org.apache.beehive.netui.core.urls.URLType;
import org.junit.Test;

/** URL type mapping and the consumer-token and producer-template rewriting rules. */
public class WsrpUrlRewriterTest
{
    /**
     * Shared by every proxy fake makes in one test instance, so the context and the request see
     * the same attributes. JUnit creates a new instance per test, so each test starts empty.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    // Minimal servlet objects: UTF-8 responses, no session, no parameters, context attributes.
    private <T> T fake(Class<T> type)
    {
        // Unhandled methods return false, 0 or null. Any other primitive return type, such as
        // long, would make the proxy throw NullPointerException when unboxing null.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type},
            new InvocationHandler()
            {
                public Object invoke(Object proxy, Method m, Object[] args)
                {
                    String n = m.getName();
                    if (n.equals("getCharacterEncoding")) return "UTF-8";
                    if (n.equals("getContextPath")) return "/ctx";
                    if (n.equals("getAttribute")) return attributes.get(args[0]);
                    // No return here: setAttribute is void, so it falls through to the null at the
                    // end.
                    if (n.equals("setAttribute")) attributes.put((String) args[0], args[1]);
                    if (m.getReturnType() == boolean.class) return Boolean.FALSE;
                    if (m.getReturnType() == int.class) return 0;
                    return null;
                }
            }));
    }

    private String rewrite(final UrlTemplates templates, WsrpUrlType type, String url) throws Exception
    {
        WsrpUrlRewriter rewriter = new WsrpUrlRewriter(new WsrpUrlRewriterContextBase()
        {
            {
                // The templates must be set before the rewriter is built from this context; null
                // means none.
                setProducerRewriteTemplates(templates);
            }
        });
        MutableURI uri = new MutableURI(url, true);
        return rewriter.rewriteURL(fake(ServletContext.class), fake(HttpServletRequest.class),
            fake(HttpServletResponse.class), type, uri, uri.getParameters());
    }

    @Test
    public void mapsUrlTypes()
    {
        // A non-secure Beehive action maps to a blocking action, and a null first argument is
        // accepted.
        assertEquals(WsrpUrlType.BLOCKING_ACTION_URL_TYPE,
            DefaultURLRewriterAdapter.findWsrpUrlTypeByBeehveURLType(null, URLType.ACTION, false));
        assertEquals(WsrpUrlType.SECURE_RESOURCE_URL_TYPE,
            DefaultURLRewriterAdapter.findWsrpUrlTypeByBeehveURLType(null, URLType.RESOURCE, true));
        assertEquals(WsrpUrlType.SECURE_BLOCKING_ACTION_URL_TYPE,
            DefaultStrutsURLRewriterAdapter.findWsrpUrlTypeByStrutsURLType(StrutsURLRewriter.ACTION_SECURE));
        // Secure and plain types share the url type string, "blockingAction" here; getSecureURL
        // tells them apart.
        assertEquals("blockingAction", WsrpUrlType.SECURE_BLOCKING_ACTION_URL_TYPE.getUrlType());
        assertTrue(WsrpUrlType.SECURE_RENDER_URL_TYPE.getSecureURL());
        assertTrue(WsrpUrlType.RESOURCE_URL_TYPE.isResourceUrlType());
        assertTrue(!WsrpUrlType.STANDALONE_URL_TYPE.isRenderUrlType());
        try
        {
            // An unknown Struts type throws, and fail runs only if it does not.
            DefaultStrutsURLRewriterAdapter.findWsrpUrlTypeByStrutsURLType("bogus");
            fail();
        }
        catch (WsrpUrlRewriterException expected)
        {
        }
    }

    @Test
    public void writesConsumerTokenWithoutProducerTemplates() throws Exception
    {
        String url = rewrite(null, WsrpUrlType.RENDER_URL_TYPE, "/ctx/page.jsp?a=1");
        // The token starts "wsrp_rewrite?" with urlType and secureURL joined by "&amp;", and ends
        // "/wsrp_rewrite".
        assertTrue(url, url.startsWith("wsrp_rewrite?wsrp-urlType=render&amp;wsrp-secureURL=false"));
        assertTrue(url, url.endsWith("/wsrp_rewrite"));
    }

    @Test
    public void fillsProducerTemplates() throws Exception
    {
        UrlTemplates templates = new UrlTemplates();
        templates.setSecureBlockingActionTemplate("https://c/p?t={wsrp-urlType}&s={wsrp-secureURL}");
        templates.setResourceTemplate("http://c/r?u={wsrp-url}&t={wsrp-urlType}");
        // {wsrp-urlType} becomes "blockingAction" and {wsrp-secureURL} becomes "true". The
        // template's raw "&" is kept, unlike the token's "&amp;".
        assertEquals("https://c/p?t=blockingAction&s=true",
            rewrite(templates, WsrpUrlType.SECURE_BLOCKING_ACTION_URL_TYPE, "/ctx/go.do"));
        assertEquals("http://c/r?u=http%3A%2F%2Fh%2Fctx%2Fa.gif&t=resource",
            rewrite(templates, WsrpUrlType.RESOURCE_URL_TYPE, "http://h/ctx/a.gif"));
        try
        {
            // Templates are set but none for render, so an exception comes back instead of a
            // token.
            rewrite(templates, WsrpUrlType.RENDER_URL_TYPE, "/ctx/page.jsp");
            fail("no render template");
        }
        catch (WsrpUrlRewriterException expected)
        {
        }
    }
}
