/*
 * Checks the sample consumer at /local-consumer, which renders the JSP portlet in-process. It
 * looks at the markup, at the session cookies, and at the response once the producer service is
 * disabled. consume sends a plain GET and returns status, HTTP Set-Cookie header and body as a
 * three-element array. The body also names a Set-Cookie line, which REPLY_COOKIE reads. Tests that
 * change the config call base() first, so the server's start cannot copy the shipped files over
 * theirs. restore puts the shipped config back after every test.
 */
package com.bea.wsrp.producer;

import static com.bea.wsrp.producer.ProducerServer.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** The local proxy: the sample in-process consumer (/local-consumer) gets markup through "_PAYLOAD_". */
public class LocalProxyTest
{
    /**
     * MULTILINE lets ^ and $ match a single line of the body. Group 1 is the session ID; group 2
     * is the rest of that cookie line with its attributes.
     */
    private static final Pattern REPLY_COOKIE = Pattern.compile("^Set-Cookie: JSESSIONID=([^;\\s]+)(.*)$", Pattern.MULTILINE);

    @After
    public void restore() throws Exception
    {
        defaultConfig();
    }

    /** GETs the sample consumer for the JSP portlet: { status, HTTP Set-Cookie, body }. */
    private static String[] consume() throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + "/local-consumer?portlet=jsp").openConnection();
        int status = c.getResponseCode();
        // Error replies carry their body on the error stream, so a 404 still yields a body instead
        // of an exception.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] { String.valueOf(status), c.getHeaderField("Set-Cookie"), new String(in.readAllBytes(), StandardCharsets.UTF_8) };
    }

    @Test
    public void consumerGetsMarkupAndItsOwnSessionCookie() throws Exception
    {
        String[] reply = consume();
        assertEquals(reply[2], "200", reply[0]);
        assertTrue(reply[2], reply[2].contains("<p>Hello"));
        // not isolated: the producer used the consumer's session, and the reply names it with its path
        Matcher cookie = REPLY_COOKIE.matcher(reply[2]);
        assertTrue(reply[2], cookie.find());
        // The HTTP cookie must hold the same session ID the body names, which shows consumer and
        // producer shared one session.
        assertTrue(reply[1], reply[1].startsWith("JSESSIONID=" + cookie.group(1) + ";"));
        assertTrue(cookie.group(2), cookie.group(2).contains("Path=/wsrp"));
    }

    @Test
    public void isolatedSessionCookieAndDisabledProducer() throws Exception
    {
        base(); // the server's start copies the web app over the config written below
        config("isolate-session-cookies-for-local-consumer=\"true\"", "", "");
        String[] reply = consume();
        assertEquals(reply[2], "200", reply[0]);
        assertTrue(reply[2], reply[2].contains("<p>Hello"));
        // isolated: a session of its own, whose cookie only the reply carries
        Matcher cookie = REPLY_COOKIE.matcher(reply[2]);
        assertTrue(reply[2], cookie.find());
        // With isolation no Set-Cookie header reaches the HTTP client, though the body still names
        // a session.
        assertNull(reply[2], reply[1]);

        // The same config, but with service-config enabled="false"; the consumer then answers 404.
        write("WEB-INF/wsrp-producer-config.xml", "<wsrp-producer-config xmlns=\"http://www.bea.com/servers/weblogic/wsrp-producer-config/9.0\">"
              + "<service-config enabled=\"false\"><service-description/><markup/><registration/><portlet-management/>"
              + "</service-config><supported-locales><locale>en</locale></supported-locales></wsrp-producer-config>");
        assertEquals("404", consume()[0]);
    }

    @Test
    public void isolatedSessionIsRenewedAfterInvalidate() throws Exception
    {
        base();
        config("isolate-session-cookies-for-local-consumer=\"true\"", "", "");
        try
        {
            // The replacement page invalidates the session and then asks for one. The page must
            // print true, meaning a new session was handed out after invalidation.
            write("portlets/jsp/hello.jsp", "<% session.invalidate(); %><p>Renewed: <%= request.getSession(true) != null %></p>");
            String[] reply = consume();
            assertTrue(reply[2], reply[2].contains("<p>Renewed: true</p>"));
        }
        finally
        {
            // Restores the page from the source tree even when the assertion fails, so later tests
            // render the shipped hello.jsp.
            write("portlets/jsp/hello.jsp", new String(Files.readAllBytes(Paths.get("src/main/webapp/portlets/jsp/hello.jsp")), StandardCharsets.UTF_8));
        }
    }
}
