/*
 * Covers registration and portlet management against the producer running with the registration
 * config, which is written over the running config before every test. A test registers to get a
 * handle, then passes it in a registrationContext built by context. context takes the namespace
 * prefix, so one helper serves both v1 and v2 requests. first extracts the text of the first named
 * wsrp element, which lets handles, the export context and export data flow from one reply into
 * the next request. restore reinstates the shipped config once after the class.
 */
package com.bea.wsrp.producer;

import static com.bea.wsrp.producer.ProducerServer.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * Registration and portlet management through the started web app, with the registration config
 * (src/main/webapp-registration: both required, strict, property "company" described).
 */
public class RegistrationTest
{
    /**
     * Runtime context, user context and markup params for getMarkup. markup places the
     * registration and portlet contexts in front of them.
     */
    private static final String MARKUP = "<v1:runtimeContext><v1:userAuthentication>wsrp:none</v1:userAuthentication>"
        + "<v1:templates><v1:defaultTemplate>http://c/?t={wsrp-urlType}</v1:defaultTemplate></v1:templates></v1:runtimeContext>"
        + "<v1:userContext><v1:userContextKey>u</v1:userContextKey></v1:userContext><v1:markupParams>"
        + "<v1:secureClientCommunication>false</v1:secureClientCommunication><v1:locales>en</v1:locales>"
        + "<v1:mimeTypes>text/html</v1:mimeTypes><v1:mode>wsrp:view</v1:mode><v1:windowState>wsrp:normal</v1:windowState></v1:markupParams>";

    private static String registrationConfig() throws Exception
    {
        return new String(Files.readAllBytes(Paths.get("src/main/webapp-registration/WEB-INF/wsrp-producer-config.xml")), "UTF-8");
    }

    @Before
    public void useRegistrationConfig() throws Exception
    {
        base(); // the first start copies the web app over
        // This runs before each test, which also undoes the strict="false" rewrite done by
        // registrationRules.
        write("WEB-INF/wsrp-producer-config.xml", registrationConfig());
    }

    @AfterClass
    public static void restore() throws Exception
    {
        defaultConfig();
    }

    private static String register(String properties) throws Exception
    {
        return soap("<v1:register><v1:consumerName>c</v1:consumerName><v1:consumerAgent>agent.1.0</v1:consumerAgent>"
                    + "<v1:methodGetSupported>false</v1:methodGetSupported>" + properties + "</v1:register>").body;
    }

    private static String company(String name)
    {
        return "<v1:registrationProperties name=\"company\"><v1:stringValue>" + name + "</v1:stringValue></v1:registrationProperties>";
    }

    private static String first(String xml, String element)
    {
        // Only text without nested tags is captured, because the group stops at the first <.
        Matcher m = Pattern.compile("<wsrp:" + element + ">([^<]*)<").matcher(xml);
        assertTrue(xml, m.find());
        return m.group(1);
    }

    private static String context(String ns, String handle)
    {
        return "<" + ns + ":registrationContext><" + ns + ":registrationHandle>" + handle + "</" + ns
               + ":registrationHandle></" + ns + ":registrationContext>";
    }

    /** getServiceDescription asking for the stored registration property values. */
    private static String description(String handle) throws Exception
    {
        return soap("<v1:getServiceDescription><v1:registrationContext><v1:registrationHandle>" + handle
                    + "</v1:registrationHandle><v1:retrieveRegistrationPropertyValues>true</v1:retrieveRegistrationPropertyValues>"
                    + "</v1:registrationContext></v1:getServiceDescription>").body;
    }

    private static String markup(String handle, String portlet) throws Exception
    {
        return soap("<v1:getMarkup>" + context("v1", handle) + "<v1:portletContext><v1:portletHandle>" + portlet
                    + "</v1:portletHandle></v1:portletContext>" + MARKUP + "</v1:getMarkup>").body;
    }

    /** A portlet-management request: registration context, portlet context, user context, then more. */
    private static String manage(String ns, String op, String handle, String portlet, String more) throws Exception
    {
        // ns serves as every element's prefix, for example v2 with exportPortlets. more is
        // appended after the user context, inside the operation element.
        return soap("<" + ns + ":" + op + ">" + context(ns, handle) + "<" + ns + ":portletContext><" + ns + ":portletHandle>"
                    + portlet + "</" + ns + ":portletHandle></" + ns + ":portletContext><" + ns + ":userContext><" + ns
                    + ":userContextKey>u</" + ns + ":userContextKey></" + ns + ":userContext>" + more + "</" + ns + ":" + op + ">").body;
    }

    @Test
    public void registerUseModifyDeregister() throws Exception
    {
        // The handle is the text of the reply's first registrationHandle element.
        String handle = first(register(company("Acme")), "registrationHandle");
        assertTrue(description(handle).contains("<wlp-v1:stringValue>Acme<"));
        // getMarkup under the new handle works on the unchanged jsp portlet.
        assertTrue(markup(handle, "jsp"), markup(handle, "jsp").contains("getMarkupResponse"));

        String modified = soap("<v1:modifyRegistration>" + context("v1", handle) + "<v1:registrationData><v1:consumerName>c</v1:consumerName>"
                               + "<v1:consumerAgent>agent.1.0</v1:consumerAgent><v1:methodGetSupported>false</v1:methodGetSupported>"
                               + company("Beta") + "</v1:registrationData></v1:modifyRegistration>").body;
        assertTrue(modified, modified.contains("modifyRegistrationResponse"));
        // modifyRegistration replaced the registration data, so the stored company value now reads
        // Beta.
        assertTrue(description(handle).contains("<wlp-v1:stringValue>Beta<"));

        // v1 deregister is itself a registration context
        assertTrue(soap("<v1:deregister><v1:registrationHandle>" + handle + "</v1:registrationHandle></v1:deregister>").body
                   .contains("deregisterResponse"));
        // Once deregistered, the handle is rejected by both the service description and markup.
        assertTrue(description(handle).contains("InvalidRegistration"));
        assertTrue(markup(handle, "jsp").contains("InvalidRegistration"));
    }

    @Test
    public void cloneCustomizeExportImportDestroy() throws Exception
    {
        String handle = first(register(company("Acme")), "registrationHandle");
        // Cloning yields a handle different from the base portlet's, and that handle renders under
        // the same registration.
        String clone = first(manage("v1", "clonePortlet", handle, "jsp", ""), "portletHandle");
        assertNotEquals("jsp", clone);
        assertTrue(markup(handle, clone).contains("getMarkupResponse"));

        String set = manage("v1", "setPortletProperties", handle, clone, "<v1:propertyList><v1:properties name=\"color\">"
                            + "<v1:stringValue>red</v1:stringValue></v1:properties></v1:propertyList>");
        assertTrue(set, set.contains("setPortletPropertiesResponse"));
        assertTrue(manage("v1", "getPortletProperties", handle, clone, "")
                   .contains("<wsrp:properties name=\"color\"><wsrp:stringValue>red<"));
        // matches must cover the whole body, and . does not match line breaks here, so this check
        // passes only for a single-line reply.
        assertTrue(manage("v1", "getPortletPropertyDescription", handle, clone, "")
                   .matches(".*<wsrp:propertyDescriptions [^>]*name=\"color\" type=\"xsd:string\".*"));

        String exported = manage("v2", "exportPortlets", handle, clone, "");
        // The exportContext and exportData from the export are fed to importPortlets unchanged.
        // The import then creates another handle that carries the same color property.
        String imported = soap("<v2:importPortlets>" + context("v2", handle) + "<v2:importContext>" + first(exported, "exportContext")
                               + "</v2:importContext><v2:importPortlet><v2:importID>a</v2:importID><v2:exportData>"
                               + first(exported, "exportData") + "</v2:exportData></v2:importPortlet></v2:importPortlets>").body;
        String copy = first(imported, "portletHandle");
        assertNotEquals(clone, copy);
        assertTrue(manage("v2", "getPortletProperties", handle, copy, "").contains("<wsrp:stringValue>red<"));

        String destroyed = soap("<v1:destroyPortlets>" + context("v1", handle) + "<v1:portletHandles>" + clone
                                + "</v1:portletHandles><v1:portletHandles>nope</v1:portletHandles></v1:destroyPortlets>").body;
        // One real and one unknown handle are destroyed. Only nope is reported in destroyFailed,
        // the clone is not listed, and later property reads on it fault.
        assertTrue(destroyed, destroyed.contains("<wsrp:destroyFailed><wsrp:portletHandle>nope<"));
        assertFalse(destroyed.contains(clone));
        assertTrue(manage("v1", "getPortletProperties", handle, clone, "").contains("Fault"));
    }

    @Test
    public void registrationRules() throws Exception
    {
        // strict: the described property is required; unknown properties are not kept
        assertTrue(register("").contains("MissingParameters"));
        // An undescribed color property is accepted at registration but not stored. The stored
        // company value comes back under its qualified name.
        String handle = first(register(company("Acme") + "<v1:registrationProperties name=\"color\"><v1:stringValue>red"
                                       + "</v1:stringValue></v1:registrationProperties>"), "registrationHandle");
        String values = description(handle);
        assertTrue(values.contains("reg:registration}company"));
        assertFalse(values.contains("color"));

        // bad handles: unknown or not a number, on any port
        assertTrue(description("999999").contains("InvalidRegistration"));
        assertTrue(markup("x", "jsp").contains("InvalidRegistration"));
        assertTrue(manage("v1", "clonePortlet", "999999", "jsp", "").contains("InvalidRegistration"));

        // not strict: the property may be left out
        write("WEB-INF/wsrp-producer-config.xml", registrationConfig().replace("strict=\"true\"", "strict=\"false\""));
        assertTrue(register("").contains("registrationHandle"));
    }
}
