/*
 * Exercises markup operations beyond plain rendering on the JSP portlet: event handling, render
 * dependencies, cookie-based sessions, and the binary and attachment transports. Every request
 * reuses CONTEXTS, which fixes portlet handle jsp, instance key k, namespace prefix p, view mode
 * and UTF-8 markup. The transport test rewrites the producer config through ProducerServer.config,
 * and restore puts the shipped config back once after the whole class. call uses HttpURLConnection
 * directly instead of soap so it can send a JSESSIONID cookie and read the Set-Cookie header.
 */
package com.bea.wsrp.producer;

import static com.bea.wsrp.producer.ProducerServer.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * handleEvents, getRenderDependencies, initCookie/releaseSessions and the binary and attachment
 * markup transports, on the JSP sample portlet through the started web app.
 */
public class MarkupOperationsTest
{
    private static final String CONTEXTS = "<v1:portletContext><v1:portletHandle>jsp</v1:portletHandle></v1:portletContext>"
        + "<v1:runtimeContext><v1:userAuthentication>wsrp:none</v1:userAuthentication><v1:portletInstanceKey>k</v1:portletInstanceKey>"
        + "<v1:namespacePrefix>p</v1:namespacePrefix><v1:templates><v1:defaultTemplate>http://c/d?t={wsrp-urlType}</v1:defaultTemplate>"
        + "</v1:templates></v1:runtimeContext><v1:markupParams><v1:secureClientCommunication>false</v1:secureClientCommunication>"
        + "<v1:locales>en</v1:locales><v1:mimeTypes>text/html</v1:mimeTypes><v1:mode>wsrp:view</v1:mode>"
        + "<v1:windowState>wsrp:normal</v1:windowState><v1:markupCharacterSets>UTF-8</v1:markupCharacterSets></v1:markupParams>";
    private static final String GET_MARKUP = "<v1:getMarkup>" + CONTEXTS + "</v1:getMarkup>";

    @AfterClass
    public static void restore() throws Exception
    {
        defaultConfig();
    }

    @Test
    public void handleEventsAppliesOnlyTheHandlersOfTheEventsNamed() throws Exception
    {
        // The event name decides the result. maximize yields a new window state, edit yields a new
        // mode, and any other name yields a bare updateResponse with neither.
        assertTrue(handleEvent("maximize").contains(">wsrp:maximized</wlp-v1:newWindowState>"));
        assertTrue(handleEvent("edit").contains(">wsrp:edit</wlp-v1:newMode>"));
        String other = handleEvent("other");
        assertTrue(other, other.contains("<wlp-v1:updateResponse>"));
        assertFalse(other, other.contains("newWindowState") || other.contains("newMode"));
    }

    @Test
    public void getRenderDependenciesListsTheLafDependencies() throws Exception
    {
        Reply reply = soap("<ext11:getRenderDependencies xmlns:ext11=\"urn:bea:wsrp:ext:v11:types\">" + CONTEXTS
                           + "</ext11:getRenderDependencies>");
        // The dependency is the portlet's stylesheet link, returned XML-escaped inside the
        // element.
        assertTrue(reply.toString(), reply.body.contains("<wlp-v11:dependency>&lt;link rel=\"stylesheet\" type=\"text/css\" "
                                                         + "href=\"/wsrp/portlets/jsp/jsp.css\"/&gt;</wlp-v11:dependency>"));
    }

    @Test
    public void initCookieStartsASessionThatReleaseSessionsEnds() throws Exception
    {
        // initCookie sent without a cookie must produce a session ID via Set-Cookie.
        String id = call("<v1:initCookie/>", null)[0];
        assertNotNull(id);
        String[] markup = call(GET_MARKUP, id);
        // Sending that ID back causes no new cookie, and the markup reply names the same ID as its
        // sessionID.
        assertNull(markup[0]);
        assertTrue(markup[1], markup[1].contains("<wsrp:sessionID>" + id + "</wsrp:sessionID>"));
        assertTrue(call("<v1:releaseSessions><v1:sessionIDs>" + id + "</v1:sessionIDs></v1:releaseSessions>", null)[1]
                   .contains("releaseSessionsResponse"));
        // After releaseSessions the old ID no longer holds, so the server issues a new, different
        // one.
        String next = call(GET_MARKUP, id)[0];
        assertNotNull(next);
        assertNotEquals(id, next);
    }

    @Test
    public void binaryAndAttachmentTransportsCarryTheMarkup() throws Exception
    {
        base(); // starts the server first: its start copies the web app over a config written before
        config("transport=\"binary\"", "", "");
        // With binary transport the markup arrives Base64-encoded in markupBinary; decoded as
        // UTF-8, it must contain a tag.
        Matcher binary = Pattern.compile("<wsrp:markupBinary>([^<]+)<").matcher(soap(GET_MARKUP).body);
        assertTrue(binary.find());
        assertTrue(new String(Base64.getDecoder().decode(binary.group(1)), UTF_8).contains("<"));

        config("transport=\"attachment\"", "", "");
        // The request's Accept header lists multipart/related, and the reply must come back as
        // that type.
        Reply reply = post("/producer", "text/xml; charset=utf-8", envelope("", GET_MARKUP), "Accept", "multipart/related, text/xml");
        assertTrue(reply.contentType, reply.contentType.startsWith("multipart/related"));
        // markupRef names its part by cid. The part with that Content-ID must be followed by
        // content, not straight by a boundary's leading dash.
        Matcher href = Pattern.compile("markupRef href=\"cid:([^\"]+)\"[^>]*>attachment<").matcher(reply.body);
        assertTrue(reply.body, href.find());
        Matcher part = Pattern.compile("Content-ID: <" + Pattern.quote(href.group(1)) + ">\\s+(\\S)").matcher(reply.body);
        assertTrue(reply.body, part.find() && !part.group(1).equals("-"));
    }

    private static String handleEvent(String name) throws Exception
    {
        // The event name is a qualified name in a fixed namespace, for example e:maximize.
        return soap("<ext:handleEvents xmlns:ext=\"urn:bea:wsrp:ext:v1:types\">" + CONTEXTS + "<ext:eventParams>"
                    + "<ext:portletStateChange>readOnly</ext:portletStateChange><ext:events><ext:name xmlns:e="
                    + "\"urn:bea:wsrp:wlp:v2:events:name\">e:" + name + "</ext:name></ext:events></ext:eventParams>"
                    + "</ext:handleEvents>").body;
    }

    /** POSTs a SOAP body, with a session cookie if id is not null; returns {new session ID or null, reply}. */
    private static String[] call(String body, String id) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + "/producer").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        if (id != null)
            c.setRequestProperty("Cookie", "JSESSIONID=" + id);
        c.getOutputStream().write(envelope("", body).getBytes(UTF_8));
        String cookie = c.getHeaderField("Set-Cookie");
        String reply = new String(c.getInputStream().readAllBytes(), UTF_8);
        // Cuts the header down to the bare ID, so "JSESSIONID=abc; Path=/wsrp" becomes abc. The
        // value is null when the reply set no cookie.
        return new String[] {cookie == null ? null : cookie.replaceAll("JSESSIONID=([^;]*).*", "$1"), reply};
    }
}
