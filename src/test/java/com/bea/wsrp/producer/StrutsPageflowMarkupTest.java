/*
 * Runs getMarkup and performBlockingInteraction for the struts and pageflow portlets end to end,
 * building v1 SOAP bodies from string helpers. context supplies the registration, portlet and
 * runtime contexts: namespace "ns_", instance key handle + "1" and, optionally, the consumer URL
 * templates. params supplies the markup params, and getMarkup and interact wrap both. A default
 * CookieManager is installed for the whole class so cookies on connections using the default
 * handler are kept between requests. runPortlet plays a consumer: render, keep the session, follow
 * the action link, post the form, post with an upload, then interact with markup returned at once.
 */
package com.bea.wsrp.producer;

import static com.bea.wsrp.producer.ProducerServer.*;
import static org.junit.Assert.*;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * getMarkup and performBlockingInteraction of the Struts and page-flow sample portlets through the
 * started web app, with the producer filling the consumer's URL templates or writing rewrite tokens.
 */
public class StrutsPageflowMarkupTest
{
    private static final String TEMPLATES = "<v1:templates>"
        + "<v1:defaultTemplate>http://c/d?t={wsrp-urlType}&amp;i={wsrp-interactionState}</v1:defaultTemplate>"
        + "<v1:blockingActionTemplate>http://c/a?i={wsrp-interactionState}&amp;n={wsrp-navigationalState}</v1:blockingActionTemplate>"
        + "<v1:resourceTemplate>http://c/r?u={wsrp-url}</v1:resourceTemplate>"
        + "<v1:secureDefaultTemplate>https://c/s?t={wsrp-urlType}&amp;i={wsrp-interactionState}</v1:secureDefaultTemplate>"
        + "</v1:templates>";

    @BeforeClass
    public static void keepCookies()
    {
        CookieHandler.setDefault(new CookieManager());
    }

    @AfterClass
    public static void restore() throws Exception
    {
        // Removing the default handler stops stored cookies from reaching other test classes.
        CookieHandler.setDefault(null);
        defaultConfig();
    }

    private static String context(String handle, String extra, boolean templates)
    {
        // extra goes at the end of runtimeContext and carries the sessionID. Passing false for
        // templates omits them, leaving the producer without consumer templates.
        return "<v1:registrationContext><v1:registrationHandle/></v1:registrationContext><v1:portletContext><v1:portletHandle>"
               + handle + "</v1:portletHandle></v1:portletContext><v1:runtimeContext><v1:userAuthentication>wsrp:none"
               + "</v1:userAuthentication><v1:portletInstanceKey>" + handle + "1</v1:portletInstanceKey><v1:namespacePrefix>ns_"
               + "</v1:namespacePrefix>" + (templates ? TEMPLATES : "") + extra + "</v1:runtimeContext><v1:userContext>"
               + "<v1:userContextKey>u</v1:userContextKey></v1:userContext>";
    }

    private static String params(String mode, String state, boolean secure, String nav)
    {
        // A null nav omits navigationalState, as on a first render.
        return "<v1:markupParams><v1:secureClientCommunication>" + secure + "</v1:secureClientCommunication><v1:locales>en"
               + "</v1:locales><v1:mimeTypes>text/html</v1:mimeTypes><v1:mode>" + mode + "</v1:mode><v1:windowState>" + state
               + "</v1:windowState>" + (nav == null ? "" : "<v1:navigationalState>" + nav + "</v1:navigationalState>")
               + "</v1:markupParams>";
    }

    private static String getMarkup(String handle, String session, String nav) throws Exception
    {
        return soap("<v1:getMarkup>" + context(handle, session, true) + params("wsrp:view", "wsrp:normal", false, nav)
                    + "</v1:getMarkup>").body;
    }

    private static String interact(String handle, String session, String state, String fields) throws Exception
    {
        // The state arrives decoded from a URL and holds raw "&", which must be escaped to sit in
        // XML.
        return soap("<v1:performBlockingInteraction>" + context(handle, session, true)
                    + params("wsrp:view", "wsrp:normal", false, null) + "<v1:interactionParams><v1:portletStateChange>readOnly"
                    + "</v1:portletStateChange><v1:interactionState>" + state.replace("&", "&amp;")
                    + "</v1:interactionState>" + fields + "</v1:interactionParams></v1:performBlockingInteraction>").body;
    }

    private static String field(String name, String value)
    {
        return "<v1:formParameters name=\"" + name + "\"><v1:value>" + value + "</v1:value></v1:formParameters>";
    }

    private static String element(String body, String name)
    {
        // Non-greedy with DOTALL, so the first element of that name is taken even across lines.
        // The content comes back still XML-escaped. A missing element fails the test with the body
        // as the message.
        Matcher m = Pattern.compile("<wsrp:" + name + ">(.*?)</wsrp:" + name + ">", Pattern.DOTALL).matcher(body);
        assertTrue(body, m.find());
        return m.group(1);
    }

    /** The interaction state of the n-th action URL (0: the link, 1: the form) the markup carries. */
    private static String interactionState(String markup, int n) throws Exception
    {
        // Matches URLs filled from blockingActionTemplate and captures i up to the next "&". That
        // "&" is the one in the escaped "&amp;" before n. The loop calls find n + 1 times, so n =
        // 1 gives the second URL, decoded once from URL encoding.
        Matcher m = Pattern.compile("http://c/a\\?i=([^&]*)&").matcher(markup);
        for (int i = 0; i <= n; i++)
            assertTrue(markup, m.find());
        return URLDecoder.decode(m.group(1), "UTF-8");
    }

    /** Renders, follows the link, posts the form with a field and then with a file, as a consumer would. */
    private static void runPortlet(String handle) throws Exception
    {
        String first = getMarkup(handle, "", null);
        // The reply's mime type carries the charset along with text/html.
        assertEquals("text/html; charset=UTF-8", element(first, "mimeType"));
        String markup = element(first, "markupString");
        assertTrue(markup, markup.contains("&lt;img src=\"http://c/r?u=http%3A%2F%2F127.0.0.1%3A"));
        assertTrue(markup, markup.contains("%2Fwsrp%2Fportlets%2F" + handle + "%2Fhello.gif"));
        // the session the first render opened comes back in the second; sent back, it is kept
        String session = "<v1:sessionID>" + element(getMarkup(handle, "", null), "sessionID") + "</v1:sessionID>";
        String again = getMarkup(handle, session, null);
        // When the session is sent back, no new sessionID is issued.
        assertFalse(again, again.contains("sessionID"));

        String link = interactionState(markup, 0);
        // The link's state holds the action path percent-encoded again inside it:
        // _action=%2Fportlets%2F<handle>%2Fhello.
        assertTrue(link, link.contains("_action=%2Fportlets%2F" + handle + "%2Fhello"));
        // Posting the form state with name=Bob returns a navigational state whose _next is
        // done.jsp. Rendering with that state must show the greeting.
        String nav = element(interact(handle, session, interactionState(markup, 1), field("name", "Bob")), "navigationalState");
        assertTrue(nav, nav.contains("_next=%2Fportlets%2F" + handle + "%2Fdone.jsp"));
        assertTrue(getMarkup(handle, session, nav).contains("&lt;p&gt;Hello, Bob&lt;/p&gt;"));

        // The upload is base64 data, with a Content-Disposition naming field "file" and filename
        // "a.txt".
        String upload = "<v1:uploadContexts><v1:mimeType>text/plain</v1:mimeType><v1:uploadData>"
            + Base64.getEncoder().encodeToString("file body".getBytes("UTF-8")) + "</v1:uploadData><v1:mimeAttributes "
            + "name=\"Content-Disposition\"><v1:value>form-data; name=\"file\"; filename=\"a.txt\"</v1:value>"
            + "</v1:mimeAttributes></v1:uploadContexts>";
        nav = element(interact(handle, session, interactionState(markup, 1), field("name", "Ann") + upload), "navigationalState");
        String done = getMarkup(handle, session, nav);
        // The done page must report the name, the filename and the decoded file contents.
        assertTrue(done, done.contains("Hello, Ann") && done.contains("Uploaded a.txt: file body"));

        // the link's own parameter reaches the action; the forwarded page comes back at once
        config("rewrite-urls=\"true\" return-markup-during-interaction=\"true\"", "", "");
        // An empty field list, so only the link's own state is sent.
        String reply = interact(handle, session, link, "");
        // The default is restored before the asserts, so a failure cannot leave this config active
        // for the rest of the class; restore runs only after the class.
        defaultConfig();
        assertTrue(reply, element(reply, "markupString").contains("Hello, you"));
        assertTrue(reply, element(reply, "navigationalState").contains("_next="));
    }

    @Test
    public void strutsPortlet() throws Exception
    {
        runPortlet("struts");
    }

    @Test
    public void pageflowPortlet() throws Exception
    {
        runPortlet("pageflow");
    }

    @Test
    public void unsupportedModeAndWindowStateAreFaults() throws Exception
    {
        String mode = soap("<v1:getMarkup>" + context("struts", "", true) + params("wsrp:preview", "wsrp:normal", false, null)
                           + "</v1:getMarkup>").body;
        // The fault code carries its own xmlns:wsrp bound to V1.
        assertTrue(mode, mode.contains("<faultcode xmlns:wsrp=\"" + V1 + "\">wsrp:UnsupportedMode</faultcode>"));
        String state = soap("<v1:getMarkup>" + context("pageflow", "", true) + params("wsrp:view", "wsrp:solo", false, null)
                            + "</v1:getMarkup>").body;
        assertTrue(state, state.contains("wsrp:UnsupportedWindowState</faultcode>"));
    }

    @Test
    public void consumerRewritingWritesTokensAndSecureUrlsUseSecureTemplates() throws Exception
    {
        String secure = soap("<v1:getMarkup>" + context("struts", "", true) + params("wsrp:view", "wsrp:normal", true, null)
                             + "</v1:getMarkup>").body;
        assertTrue(secure, secure.contains("&lt;img src=\"https://c/s?t=resource&amp;amp;"));
        // With secureClientCommunication true, secureDefaultTemplate serves both resource and
        // action URLs, with t set to the URL type. "&amp;amp;" shows the attribute's "&amp;"
        // escaped again in the SOAP body. "%252F" is "%2F" encoded a second time.
        assertTrue(secure, secure.contains("href=\"https://c/s?t=blockingAction&amp;amp;i=_module%3D%252Fportlets%252Fstruts"));

        // With rewrite-urls false and no templates, the producer writes consumer rewrite tokens
        // and sets requiresUrlRewriting.
        config("rewrite-urls=\"false\"", "", "");
        String tokens = soap("<v1:getMarkup>" + context("pageflow", "", false) + params("wsrp:view", "wsrp:normal", true, null)
                             + "</v1:getMarkup>").body;
        defaultConfig();
        assertTrue(tokens, element(tokens, "requiresUrlRewriting").equals("true"));
        // Removes one level of escaping, so the markup reads as the portlet's HTML, where "&"
        // inside attributes is still "&amp;".
        String markup = element(tokens, "markupString").replace("&amp;", "&");
        assertTrue(markup, markup.contains("src=\"wsrp_rewrite?wsrp-urlType=resource&amp;wsrp-secureURL=true&amp;wsrp-url="
                                           + "https%3A%2F%2F127.0.0.1%3A"));
        assertTrue(markup, markup.contains("href=\"wsrp_rewrite?wsrp-urlType=blockingAction&amp;wsrp-secureURL=true&amp;"));
        assertTrue(markup, markup.contains("wsrp-interactionState=_action%3D%252Fportlets%252Fpageflow%252Fhello"));
        // Each token ends with "/wsrp_rewrite" before the tag closes; "&gt;" is still escaped.
        assertTrue(markup, markup.contains("/wsrp_rewrite\"&gt;Say hello"));
    }
}
