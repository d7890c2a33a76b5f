/*
 * Drives the producer endpoint with SOAP bodies built from string helpers and checks each reply by
 * substring rather than by parsing XML. A test may change the producer configuration through
 * config, and restore puts the default back after every test, so each test starts from the same
 * settings. register creates a registration and pulls its handle out with text. reg wraps a handle
 * in a registrationContext, and describe builds a v1 getPortletDescription around such a context
 * and a portlet handle, so the registration and handle filters can be probed one input at a time.
 */
package com.bea.wsrp.producer;

import static com.bea.wsrp.producer.ProducerServer.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * Remote SOAP routing: service and portlet descriptions, faults on the paths the endpoint checks,
 * and the registration handle, profile and portlet handle filter rules.
 */
public class RoutingTest
{
    /**
     * Runs after every test, failing ones included, so a config change made partway through a test
     * never reaches the next test.
     */
    @After
    public void restore() throws Exception
    {
        defaultConfig();
    }

    @Test
    public void serviceDescriptionOffersTheSamplePortletsOnV1AndV2() throws Exception
    {
        // Three routes must give the same description: the v1 and v2 operations through soap, and
        // a raw post of a v2 envelope to the v2 serviceDescription path, which checks path-based
        // routing as well.
        for (Reply r : new Reply[] {soap("<v1:getServiceDescription/>"), soap("<v2:getServiceDescription/>"),
                                    post("/producer/wsrp-2.0/serviceDescription", "text/xml", envelope("", "<v2:getServiceDescription/>"))})
        {
            // The body is the failure message, so a non-200 reply shows the fault text.
            assertEquals(r.body, 200, r.status);
            assertTrue(r.body.contains("getServiceDescriptionResponse"));
            assertTrue(r.body.contains("<wsrp:requiresRegistration>false<"));
            // Each sample handle must be a whole element value; the trailing "<" stops "jsp" from
            // matching a longer handle that starts with it.
            for (String h : new String[] {"struts", "pageflow", "faces", "jsp"})
                assertTrue(h, r.body.contains("<wsrp:portletHandle>" + h + "<"));
            assertTrue(r.body.contains("<wsrp:title xml:lang=\"en\"><wsrp:value>JSP sample<"));
            assertTrue(r.body.contains("<wsrp:mimeType>text/html<"));
            assertTrue(r.body.contains("<wsrp:modes>wsrp:help<"));
            assertTrue(r.body.contains("<wsrp:windowStates>wsrp:maximized<"));
            // Checks element order as well: locales must follow requiresInitCookie directly.
            assertTrue(r.body.contains("</wsrp:requiresInitCookie><wsrp:locales>en</wsrp:locales>"));
        }
        assertTrue(soap("<v2:getServiceDescription/>").body.contains("urn:oasis:names:tc:wsrp:v2:types"));
        // With required="true" as the second config argument, the same v1 request must report
        // requiresRegistration true; restore undoes it.
        config("", "required=\"true\"", "");
        assertTrue(soap("<v1:getServiceDescription/>").body.contains("<wsrp:requiresRegistration>true<"));
    }

    @Test
    public void portletDescriptionAndHandleFaults() throws Exception
    {
        // Only the third argument is set, so registration is not required and an empty
        // registration context still gets the jsp description.
        config("", "", "required=\"true\"");
        Reply r = soap(describe("", "jsp"));
        assertTrue(r.body, r.body.contains("<wsrp:portletDescription><wsrp:portletHandle>jsp<"));
        assertTrue(r.body.contains("<wsrp:modes>wsrp:edit<"));
        // An empty handle and an unknown handle fail differently: InvalidHandle for the first,
        // AccessDenied for the second.
        assertFault("InvalidHandle", soap(describe("", "")));
        assertFault("AccessDenied", soap(describe("", "nosuch")));
    }

    @Test
    public void unknownAndUnhandledOperationsGetFaults() throws Exception
    {
        // An element the endpoint does not recognise gives a Fault whose message names it, checked
        // by text because no fault code is asserted.
        Reply r = soap("<v1:noSuchOperation/>");
        assertTrue(r.body, r.body.contains("<SOAP-ENV:Fault>") && r.body.contains("noSuchOperation is not a known WSRP request"));
        // copyPortlets is recognised but not handled, so it gets OperationNotSupported instead of
        // the unknown-operation message.
        assertFault("OperationNotSupported", soap("<v2:copyPortlets><v2:fromPortletContexts><v2:portletHandle>jsp</v2:portletHandle>"
                                                  + "</v2:fromPortletContexts></v2:copyPortlets>"));
    }

    /** Registration handle filter (markup, portlet management) and profile filter (all services). */
    @Test
    public void registrationHandlesAreCheckedOnlyWhenRegistrationIsRequired() throws Exception
    {
        config("", "required=\"true\"", "required=\"true\"");
        String handle = register();
        // A missing context, a non-numeric handle and an arbitrary numeric one all fail; only the
        // handle returned by register passes.
        assertFault("InvalidRegistration", soap(describe("", "jsp")));
        assertFault("InvalidRegistration", soap(describe(reg("abc"), "jsp")));
        assertFault("InvalidRegistration", soap(describe(reg("987654"), "jsp")));
        assertTrue(soap(describe(reg(handle), "jsp")).body.contains("portletDescription"));
        // a service description needs no handle, but a given one must be valid
        assertTrue(soap("<v1:getServiceDescription/>").body.contains("offeredPortlets"));
        assertFault("InvalidRegistration", soap("<v1:getServiceDescription>" + reg("abc") + "</v1:getServiceDescription>"));

        // With the second argument empty, registration is not required and even "abc" passes the
        // filter.
        config("", "", "required=\"true\"");
        assertTrue(soap(describe(reg("abc"), "jsp")).body.contains("portletDescription"));
    }

    /** Portlet handle filter: a clone is known only under the registration that made it. */
    @Test
    public void aCloneIsAccessibleOnlyToItsRegistration() throws Exception
    {
        config("", "required=\"true\"", "required=\"true\"");
        String mine = register();
        String other = register();
        // The clone handle is the first portletHandle element of the clonePortlet reply, made
        // under mine.
        String clone = text(soap("<v1:clonePortlet>" + reg(mine) + "<v1:portletContext><v1:portletHandle>jsp</v1:portletHandle>"
                                 + "</v1:portletContext><v1:userContext><v1:userContextKey>u</v1:userContextKey></v1:userContext>"
                                 + "</v1:clonePortlet>").body, "portletHandle");
        assertTrue(soap(describe(reg(mine), clone)).body.contains("<wsrp:portletHandle>" + clone + "<"));
        // The other registration gets AccessDenied, the same fault as an unknown handle.
        assertFault("AccessDenied", soap(describe(reg(other), clone)));
    }

    /**
     * The code must end the faultcode value after a colon, so any namespace prefix is accepted.
     */
    static void assertFault(String code, Reply r)
    {
        assertTrue(r.body, r.body.contains("<faultcode") && r.body.contains(":" + code + "</faultcode>"));
    }

    /**
     * Finds the start tag ending in ":" + localName + ">", then returns the text up to the next
     * "<". For example "<wsrp:registrationHandle>42</wsrp:registrationHandle>" gives "42". Only a
     * start tag with no attributes and no child elements reads correctly.
     */
    static String text(String xml, String localName)
    {
        int start = xml.indexOf('>', xml.indexOf(":" + localName + ">")) + 1;
        return xml.substring(start, xml.indexOf('<', start));
    }

    private static String register() throws Exception
    {
        // Registers a consumer named "routing" with GET unsupported and returns the issued handle.
        return text(soap("<v1:register><v1:consumerName>routing</v1:consumerName><v1:consumerAgent>test.agent 1.0</v1:consumerAgent>"
                         + "<v1:methodGetSupported>false</v1:methodGetSupported></v1:register>").body, "registrationHandle");
    }

    private static String reg(String handle)
    {
        return "<v1:registrationContext><v1:registrationHandle>" + handle + "</v1:registrationHandle></v1:registrationContext>";
    }

    private static String describe(String registrationContext, String handle)
    {
        return "<v1:getPortletDescription>" + registrationContext + "<v1:portletContext><v1:portletHandle>" + handle
               + "</v1:portletHandle></v1:portletContext><v1:userContext><v1:userContextKey>u</v1:userContextKey></v1:userContext>"
               + "</v1:getPortletDescription>";
    }
}
