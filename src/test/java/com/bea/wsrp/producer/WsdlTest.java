/*
 * Fetches the WSDL from the started web app and checks that port addresses are absolute, built
 * from base(). The registration, portlet-management and extension ports must appear only when the
 * config enables them. A second test checks that the endpoint answers 406 to a PUT, a missing or
 * non-XML content type, and a body that is not XML. The configuration is restored once, after both
 * tests.
 */
package com.bea.wsrp.producer;

import static com.bea.wsrp.producer.ProducerServer.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

/** The WSDL served by the started web app, and the rules that keep or drop its ports. */
public class WsdlTest
{
    /**
     * Runs only after the whole class, so a config change made by one test here stays in force for
     * the other.
     */
    @AfterClass
    public static void restore() throws Exception
    {
        defaultConfig();
    }

    @Test
    public void wsdlHasAbsoluteAddressesAndOptionalPortsFollowTheConfig() throws Exception
    {
        Reply wsdl = get("/producer?wsdl");
        assertEquals(200, wsdl.status);
        String markup = base() + "/producer/wsrp-1.0/markup";
        assertTrue(wsdl.body, wsdl.body.contains("location=\"" + markup + "\""));
        // The v1 document refers to the v2 markup WSDL by path plus "?WSDL".
        assertTrue(wsdl.body.contains("/producer/wsrp-2.0/markup?WSDL"));
        assertFalse(wsdl.body.contains("name=\"WSRPRegistrationService\""));
        assertFalse(wsdl.body.contains("name=\"WSRPPortletManagementService\""));

        config("", "required=\"true\"", "required=\"true\"");
        // Both "wsdl" and "WSDL" are accepted as the query.
        wsdl = get("/producer?WSDL");
        assertTrue(wsdl.body.contains("name=\"WSRPRegistrationService\""));
        assertTrue(wsdl.body.contains("name=\"WSRPPortletManagementService\""));
        assertTrue(wsdl.body.contains("name=\"WLP_WSRP_Ext_Service\""));

        // the extension port goes only when extensions, MIME and attachments are all off
        write("WEB-INF/wsrp-producer-config.xml", "<wsrp-producer-config xmlns=\"http://www.bea.com/servers/weblogic/wsrp-producer-config/9.0\">"
              + "<service-config offer-extensions=\"false\"><service-description/><markup/><registration/><portlet-management/>"
              + "</service-config><supported-locales><locale>en</locale></supported-locales></wsrp-producer-config>");
        wsdl = get("/producer?WSDL");
        assertFalse(wsdl.body.contains("name=\"WLP_WSRP_Ext_Service\""));
        assertTrue(wsdl.body.contains("name=\"WSRPBaseService\""));
    }

    @Test
    public void otherMethodsAndContentTypesAreNotAcceptable() throws Exception
    {
        // A PUT with no body; only the status code is read.
        java.net.HttpURLConnection put = (java.net.HttpURLConnection) new java.net.URL(base() + "/producer").openConnection();
        put.setRequestMethod("PUT");
        assertEquals(406, put.getResponseCode());
        // A null content type stands for a POST without that header.
        assertEquals(406, post("/producer", null, "x").status);
        assertEquals(406, post("/producer", "text/plain", "x").status);
        assertEquals(406, post("/producer", "text/xml", "not xml").status);
    }
}
