/*
 * Resolves the servlet path that serves each SOAP action and WSDL port, using a static table
 * seeded with the WSRP v1 and extension action URIs. The first getInstance call builds the
 * singleton and merges entries from a mapping file in the web app into that table. File entries
 * override built-in keys with the same name. getWsdlPortForSoapAction looks an action up directly,
 * while getWsdlPortForPortName picks one representative action per port and returns its path,
 * which DefaultWsdlSource uses for each endpoint URL.
 */
package com.bea.wsrp.producer.wsdl;

import com.bea.p13n.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Maps SOAP actions and WSDL port names to servlet paths in the producer webapp.
 */
public class WsdlPortConfig

{
    /**
     * The SOAP endpoint for the WsrpMarkupService
     */
    private static final String WSRP_MARKUP_SERVICE = "/producer/wsrp-1.0/markup";
    /**
     * The SOAP endpoint for the WsrpServiceDescriptionService
     */
    private static final String WSRP_SERVICE_DESCRIPTION_SERVICE = "/producer/wsrp-1.0/serviceDescription";
    /**
     * The SOAP endpoint for the WsrpPortletManagementService
     */
    private static final String WSRP_PORTLET_MANAGEMENT_SERVICE = "/producer/wsrp-1.0/portletManagement";
    /**
     * The SOAP endpoint for the WsrpRegistrationService
     */
    private static final String WSRP_REGISTRATION_SERVICE = "/producer/wsrp-1.0/registration";
    /**
     * The SOAP endpoint for the WlpWsrpService
     */
    private static final String WLP_WSRP_EXT_SERVICE = "/producer/wsrp-wlp-ext-1.0/markup";
    /**
     * Map of WSEE webservice port names to the port in the Producer webapp
     */
    private static final Map<String, String> wseePortMap = new HashMap<String, String>();
    /**
     * Built once; the servlet context passed to the first getInstance call is the only one whose
     * mapping file is read.
     */
    private static WsdlPortConfig instance;

    /**
     * Absolute path inside the web app; a missing file leaves the built-in table unchanged.
     */
    private static final String PORT_MAPPING = "/WEB-INF/wsrp-port-servlet-mapping.xml";
    private final static Debug debug = Debug.getInstance(WsdlPortConfig.class);

    static {
    // WSRP v1 markup service
        wseePortMap.put("urn:oasis:names:tc:wsrp:v1:initCookie", WSRP_MARKUP_SERVICE);
        // All actions of one service map to the same path, so any single action of a port is
        // enough to find that port's path.
        wseePortMap.put("urn:oasis:names:tc:wsrp:v1:getMarkup", WSRP_MARKUP_SERVICE);
        wseePortMap.put("urn:oasis:names:tc:wsrp:v1:performBlockingInteraction", WSRP_MARKUP_SERVICE);
        wseePortMap.put("urn:oasis:names:tc:wsrp:v1:releaseSessions", WSRP_MARKUP_SERVICE);

        // WSRP v1 service description service
        wseePortMap.put("urn:oasis:names:tc:wsrp:v1:getServiceDescription", WSRP_SERVICE_DESCRIPTION_SERVICE);

        // WSRP v1 registration service
        wseePortMap.put("urn:oasis:names:tc:wsrp:v1:register", WSRP_REGISTRATION_SERVICE);
        wseePortMap.put("urn:oasis:names:tc:wsrp:v1:deregister", WSRP_REGISTRATION_SERVICE);
        wseePortMap.put("urn:oasis:names:tc:wsrp:v1:modifyRegistration", WSRP_REGISTRATION_SERVICE);

        // WSRP v1 portlet management service
        wseePortMap.put("urn:oasis:names:tc:wsrp:v1:getPortletDescription", WSRP_PORTLET_MANAGEMENT_SERVICE);
        wseePortMap.put("urn:oasis:names:tc:wsrp:v1:clonePortlet", WSRP_PORTLET_MANAGEMENT_SERVICE);
        wseePortMap.put("urn:oasis:names:tc:wsrp:v1:destroyPortlets", WSRP_PORTLET_MANAGEMENT_SERVICE);
        wseePortMap.put("urn:oasis:names:tc:wsrp:v1:setPortletProperties", WSRP_PORTLET_MANAGEMENT_SERVICE);
        wseePortMap.put("urn:oasis:names:tc:wsrp:v1:getPortletProperties", WSRP_PORTLET_MANAGEMENT_SERVICE);
        wseePortMap.put("urn:oasis:names:tc:wsrp:v1:getPortletPropertyDescription", WSRP_PORTLET_MANAGEMENT_SERVICE);

        // WLP extensions
        wseePortMap.put("urn:bea:wsrp:ext:v1:initCookie", WLP_WSRP_EXT_SERVICE);
        wseePortMap.put("urn:bea:wsrp:ext:v1:getMarkup", WLP_WSRP_EXT_SERVICE);
        wseePortMap.put("urn:bea:wsrp:ext:v1:performBlockingInteraction", WLP_WSRP_EXT_SERVICE);
        wseePortMap.put("urn:bea:wsrp:ext:v1:releaseSessions", WLP_WSRP_EXT_SERVICE);
        wseePortMap.put("urn:bea:wsrp:ext:v1:handleEvents", WLP_WSRP_EXT_SERVICE);
        // This extension entry uses a v11 URI; getWsdlPortForPortName reads only the v1 initCookie
        // entry for the extension port.
        wseePortMap.put("urn:bea:wsrp:ext:v11:getRenderDependencies", WLP_WSRP_EXT_SERVICE);
    }

    /**
     * Synchronized so the mapping file is loaded exactly once even under concurrent first calls.
     */
    public static synchronized WsdlPortConfig getInstance(ServletContext servletContext) {
        if (instance == null) {
            instance = new WsdlPortConfig();
            instance.loadPortMappings(servletContext);
        }
        return instance;
    }

    private void loadPortMappings(ServletContext servletContext) {
        InputStream inputStream = null;
        // Entries collect in a local map and merge only after the whole file parses, so a parse
        // error adds none of them.
        Map<String, String> tempMap = new HashMap<String, String>();
        try {
            inputStream = servletContext.getResourceAsStream(PORT_MAPPING);
            if (inputStream != null) {
                XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                XMLEventReader reader = inputFactory.createXMLEventReader(inputStream);
                while (reader.hasNext()) {
                    XMLEvent event = reader.nextEvent();
                    if (event instanceof StartElement) {
                        StartElement startElement = (StartElement) event;
                        // Matches on local name only, so a port element in any namespace counts.
                        if ("port".equals(startElement.getName().getLocalPart())) {
                            String portName = null;
                            String servletPath = null;
                            // Each attribute is matched by local name; if one is absent, its
                            // variable stays null and null is stored for it.
                            for (Iterator attributes = startElement.getAttributes(); attributes.hasNext();) {
                                Attribute attribute = (Attribute) attributes.next();
                                if ("name".equals(attribute.getName().getLocalPart())) {
                                    portName = attribute.getValue();
                                } else if ("servlet-path".equals(attribute.getName().getLocalPart())) {
                                    servletPath = attribute.getValue();
                                }
                            }
                            // When a port name repeats, the later element wins; a name equal to a
                            // built-in action URI replaces that action's path.
                            tempMap.put(portName, servletPath);
                        }
                    }
                }
            }
            // Merges into the static table shared by every caller, replacing built-in entries with
            // the same key.
            wseePortMap.putAll(tempMap);
            //unable to read mapping file
        } catch (XMLStreamException xmlse) {
            // The error is logged only when debug output is on; the built-in table stays as it
            // was.
            if (debug.ON) debug.out(xmlse);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Returns null for an action not in the table.
     */
    public String getWsdlPortForSoapAction(String soapAction) {
        return wseePortMap.get(soapAction);
    }

    /**
     * Maps a WSDL port name to the path stored for one representative action of that port; an
     * unknown port name leaves the result null.
     */
    public String getWsdlPortForPortName(String portName) {
        String wsdlPort = null;


        if ("WSRPBaseService".equals(portName)) {
            // WSRP v1 markup service
            wsdlPort = wseePortMap.get("urn:oasis:names:tc:wsrp:v1:initCookie");
        } else if ("WSRPServiceDescriptionService".equals(portName)) {
            // WSRP v1 service description service
            wsdlPort = wseePortMap.get("urn:oasis:names:tc:wsrp:v1:getServiceDescription");
        } else if ("WSRPRegistrationService".equals(portName)) {
            // WSRP v1 registration service
            wsdlPort = wseePortMap.get("urn:oasis:names:tc:wsrp:v1:register");
        } else if ("WSRPPortletManagementService".equals(portName)) {
            // WSRP v1 portlet management service
            wsdlPort = wseePortMap.get("urn:oasis:names:tc:wsrp:v1:getPortletDescription");
        } else if ("WLP_WSRP_Ext_Service".equals(portName)) {
            //WLP WSRP Extensions
            wsdlPort = wseePortMap.get("urn:bea:wsrp:ext:v1:initCookie");
        }
        // Checked only when assertions are enabled; otherwise a null path is returned to the
        // caller.
        assert (wsdlPort != null);

        return wsdlPort;
    }

}
