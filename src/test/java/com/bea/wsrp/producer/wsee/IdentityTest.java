/*
 * Checks the handlers in the deployed port chain by posting SOAP envelopes to the running
 * producer. The envelopes are built by envelope, post and soap from ProducerServer. The bodies
 * share the RUNTIME and PARAMS fragments, and handleEvents reuses them inside extension-namespace
 * wrappers. One test rewrites the producer config, so the @After method restores the default after
 * each test. The last test skips HTTP and calls the redirect handler directly on a SAAJ message
 * bound to a dispatcher.
 */
package com.bea.wsrp.producer.wsee;

import static com.bea.wsrp.producer.ProducerServer.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

import weblogic.wsee.message.soap.SoapMessageContext;
import weblogic.wsee.ws.WsPort;
import weblogic.wsee.ws.WsService;
import weblogic.wsee.ws.dispatch.Dispatcher;

/**
 * The handlers the deployment puts in each port's chain: identity from a SAML assertion, the
 * anonymous-user policy, message monitoring and the extension markup redirect.
 */
public class IdentityTest
{
    /**
     * The extension types namespace, used to build handleEvents and to find its runtimeContext
     * after the redirect.
     */
    private static final String EXT = "urn:bea:wsrp:ext:v1:types";
    /**
     * A SAML 1.0 assertion whose subject name identifier is the user the portlet markup is
     * expected to show. envelope places it as a header.
     */
    private static final String SAML = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" MajorVersion=\"1\" "
            + "MinorVersion=\"0\" AssertionID=\"a1\" Issuer=\"consumer\" IssueInstant=\"2026-01-01T00:00:00Z\"><saml:AuthenticationStatement "
            + "AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:unspecified\" AuthenticationInstant=\"2026-01-01T00:00:00Z\">"
            + "<saml:Subject><saml:NameIdentifier>joe</saml:NameIdentifier></saml:Subject></saml:AuthenticationStatement></saml:Assertion>";
    /**
     * The namespace prefix ns9_ is the value the redirect handler copies into portletInstanceKey.
     */
    private static final String RUNTIME = "<v1:userAuthentication>wsrp:none</v1:userAuthentication><v1:namespacePrefix>ns9_</v1:namespacePrefix>"
            + "<v1:templates><v1:defaultTemplate>http://c/p?u={wsrp-urlType}</v1:defaultTemplate>"
            + "<v1:secureDefaultTemplate>https://c/p?u={wsrp-urlType}</v1:secureDefaultTemplate></v1:templates>";
    private static final String PARAMS = "<v1:secureClientCommunication>false</v1:secureClientCommunication><v1:locales>en</v1:locales>"
            + "<v1:mimeTypes>text/html</v1:mimeTypes><v1:mode>wsrp:view</v1:mode><v1:windowState>wsrp:normal</v1:windowState>";
    /**
     * A getMarkup request for the portlet with handle jsp.
     */
    private static final String GET_MARKUP = "<v1:getMarkup><v1:portletContext><v1:portletHandle>jsp</v1:portletHandle></v1:portletContext>"
            + "<v1:runtimeContext>" + RUNTIME + "</v1:runtimeContext><v1:userContext><v1:userContextKey>u</v1:userContextKey>"
            + "</v1:userContext><v1:markupParams>" + PARAMS + "</v1:markupParams></v1:getMarkup>";

    @After
    public void restore() throws Exception
    {
        // This is needed because one test writes a config that rejects anonymous users, which
        // would break the tests that follow.
        defaultConfig();
    }

    @Test
    public void aSamlAssertionIsTheRequestsUserUntilARequestWithoutOne() throws Exception
    {
        Reply r = post("/producer", "text/xml", envelope(SAML, GET_MARKUP));
        assertTrue(r.body, r.body.contains("User: joe"));
        // The session ID is taken from the wsrp:sessionID element of the response; (?s) lets the
        // match span line breaks. For example, a body containing
        // <wsrp:sessionID>abc</wsrp:sessionID> gives JSESSIONID=abc.
        String cookie = "JSESSIONID=" + r.body.replaceAll("(?s).*<wsrp:sessionID>([^<]*)<.*", "$1");
        assertTrue(post("/producer", "text/xml", envelope(SAML, GET_MARKUP), "Cookie", cookie).body.contains("User: joe"));
        // The same session without an assertion shows a null user, so the identity comes from each
        // request and is not kept in the session.
        r = post("/producer", "text/xml", envelope("", GET_MARKUP), "Cookie", cookie);
        assertTrue(r.body, r.body.contains("User: null"));
    }

    @Test
    public void withoutAnonymousUsersARequestNeedsAnIdentity() throws Exception
    {
        // The config enables all four service sections and sets allow-anonymous-users to false.
        write("WEB-INF/wsrp-producer-config.xml", "<wsrp-producer-config xmlns=\"http://www.bea.com/servers/weblogic/wsrp-producer-config/9.0\">"
              + "<service-config><service-description/><markup/><registration/><portlet-management/></service-config><supported-locales><locale>en</locale></supported-locales>"
              + "<security allow-anonymous-users=\"false\"/></wsrp-producer-config>");
        Reply r = soap("<v1:getServiceDescription/>");
        // A request with no identity gets HTTP 500 and a FailedAuthentication fault code.
        assertTrue(r.body, r.status == 500 && r.body.contains("FailedAuthentication</faultcode>"));
        // A WS-Security UsernameToken that carries only a username is enough to get the service
        // description.
        String token = "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                       + "<wsse:UsernameToken><wsse:Username>ann</wsse:Username></wsse:UsernameToken></wsse:Security>";
        assertTrue(post("/producer", "text/xml", envelope(token, "<v1:getServiceDescription/>")).body.contains("offeredPortlets"));
    }

    @Test
    public void monitoringLogsRequestAndResponseWithHeaders() throws Exception
    {
        final List<String> log = new ArrayList<String>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record)
            {
                log.add(record.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        Logger logger = Logger.getLogger("com.bea.wsrp.logging");
        logger.addHandler(handler);
        // The system property turns message monitoring on only for this one request. It is cleared
        // in the finally block so other tests log nothing.
        System.setProperty("wsrp.messageMonitor", "true");
        try
        {
            post("/producer", "text/xml", envelope("", GET_MARKUP), "X-Probe", "p1");
        }
        finally
        {
            System.clearProperty("wsrp.messageMonitor");
            logger.removeHandler(handler);
        }
        // Exactly two records are expected, the request first and then the response. Each must
        // include the HTTP headers, such as the probe header sent and the session cookie set.
        assertEquals(log.toString(), 2, log.size());
        assertTrue(log.get(0), log.get(0).contains("request") && log.get(0).contains("X-Probe: p1") && log.get(0).contains("getMarkup>"));
        assertTrue(log.get(1), log.get(1).contains("response") && log.get(1).contains("Set-Cookie: JSESSIONID=")
                               && log.get(1).contains("getMarkupResponse"));
    }

    @Test
    public void extensionHandleEventsPostedToTheBasePortIsServed() throws Exception
    {
        // An extension handleEvents posted to the base markup port must be answered with
        // HandleEventsResponse and no fault.
        Reply r = post("/producer/wsrp-1.0/markup", "text/xml", envelope("", handleEvents()));
        assertTrue(r.body, r.status == 200 && r.body.contains("HandleEventsResponse") && !r.body.contains("Fault"));
    }

    /** The redirect switches only extension handleEvents to the extension port and keys it by its namespace prefix. */
    @Test
    public void redirectFillsThePortletInstanceKeyFromTheNamespacePrefix() throws Exception
    {
        base();
        // The extension port the handler holds must be the WLP_WSRP_Ext_Service port of its WSDL.
        WsPort ext = Producer81ExtMarkupRedirectHandler.wlpWsrpExtService;
        assertEquals("WLP_WSRP_Ext_Service", ext.getWsdlPort().getName().getLocalPart());
        // A base port is built from the v1 WSDL at /b to serve as the dispatcher's starting port.
        WsPort basePort = new WsService("/v1.wsdl").addPort(new QName("urn:oasis:names:tc:wsrp:v1:wsdl", "WSRPBaseService"), "/b");

        SoapMessageContext markup = context(basePort, GET_MARKUP);
        new Producer81ExtMarkupRedirectHandler().handleRequest(markup);
        // getMarkup is not an extension operation, so the dispatcher stays on the base port.
        assertSame(basePort, markup.getDispatcher().getWsPort());

        SoapMessageContext events = context(basePort, handleEvents());
        // handleRequest returns true, so the handler chain continues after the switch to the
        // extension port.
        assertTrue(new Producer81ExtMarkupRedirectHandler().handleRequest(events));
        assertSame(ext, events.getDispatcher().getWsPort());
        Element runtime = (Element) events.getMessage().getSOAPBody().getElementsByTagNameNS(EXT, "runtimeContext").item(0);
        // portletInstanceKey is in the v1 namespace, although its runtimeContext parent is in the
        // extension namespace. It holds the prefix ns9_ and is placed directly before
        // namespacePrefix.
        Element key = (Element) runtime.getElementsByTagNameNS(V1, "portletInstanceKey").item(0);
        assertEquals("ns9_", key.getTextContent());
        assertEquals("namespacePrefix", key.getNextSibling().getLocalName());
    }

    private static SoapMessageContext context(WsPort port, String body) throws Exception
    {
        // The envelope has no header and is parsed by SAAJ from UTF-8 bytes.
        SOAPMessage message = MessageFactory.newInstance().createMessage(null,
                new ByteArrayInputStream(envelope("", body).getBytes(StandardCharsets.UTF_8)));
        return new SoapMessageContext(message, new Dispatcher(port, null));
    }

    private static String handleEvents()
    {
        // The body mixes extension wrappers with v1 children. It carries a readOnly state change
        // and one event whose qualified name x:ping declares its own prefix.
        return "<ext:handleEvents xmlns:ext=\"" + EXT + "\"><ext:portletContext><v1:portletHandle>jsp</v1:portletHandle></ext:portletContext>"
               + "<ext:runtimeContext>" + RUNTIME + "</ext:runtimeContext><ext:userContext><v1:userContextKey>u</v1:userContextKey>"
               + "</ext:userContext><ext:markupParams>" + PARAMS + "</ext:markupParams><ext:eventParams><ext:portletStateChange>"
               + "readOnly</ext:portletStateChange><ext:events><ext:name xmlns:x=\"urn:x\">x:ping</ext:name></ext:events>"
               + "</ext:eventParams></ext:handleEvents>";
    }
}
