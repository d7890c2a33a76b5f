/*
 * Serves the producer's WSDL by reading a template WSDL from the web app, rewriting it with StAX
 * and copying the result to the HTTP response. writeWsdl opens the template, and replaceTemplates
 * streams its events into an in-memory buffer. On the way it drops ports the producer config turns
 * off and rebuilds each port's address element with a computed location. processTemplate builds
 * that location from a named URL template, filling in scheme, host, port, context path and servlet
 * path from the request, the server configuration and WsdlPortConfig.
 */
package com.bea.wsrp.producer.wsdl;

import com.bea.p13n.management.ServerConfiguration;
import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.producer.types.wsrp_producer_config.WsrpProducerConfigDocument;
import com.bea.wsrp.util.ServerAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndDocument;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.beehive.netui.core.urltemplates.URLTemplate;
import org.apache.beehive.netui.core.urltemplates.URLTemplatesFactory;
import org.apache.beehive.netui.pageflow.PageFlowUtils;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;

class DefaultWsdlSource implements WsdlSource

{
    private final static Debug debug = Debug.getInstance(DefaultWsdlSource.class);
    private final static ProducerExceptionTextFormatter formatter = new ProducerExceptionTextFormatter();
    /**
     * Relative resource name handed to ServletContext.getResourceAsStream in getWsdlStream.
     */
    private static final String WSDL_TEMPLATE = "wsrp-wsdl-template.wsdl";

    public void writeWsdl(HttpServletRequest httpRequest, HttpServletResponse httpResponse, ServletContext servletContext)
            throws java.io.IOException
    {
        // The content type is set before the output stream is obtained, so it reaches the response
        // headers.
        httpResponse.setContentType("text/xml");
        InputStream inputStream = null;
        try {
            inputStream = getWsdlStream(httpRequest, servletContext);
            // The whole rewritten document is built in memory first, so an XML error here throws
            // before anything is written to the response.
            InputStream wsdl = replaceTemplates(httpRequest, servletContext, inputStream);
            ServletOutputStream sos = httpResponse.getOutputStream();
            int b;

            // Copies one byte at a time from the in-memory stream until read returns -1.
            while (-1 != (b = wsdl.read())) {
                sos.write(b);
            }
        }
        finally {
            // Only the template stream is closed here; replaceTemplates returns a
            // ByteArrayInputStream over a finished buffer.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                    //if there is a problem closing, then ignore because all the bytes
                    //were placed on the servlet output stream already.
                catch (IOException ioe) {}
            }
        }
    }

    /**
     * Reads the template event by event and copies each event to an XMLEventWriter over baos,
     * dropping some ports and rewriting address elements, then returns the buffered bytes as a new
     * input stream.
     */
    private InputStream replaceTemplates(HttpServletRequest httpRequest, ServletContext servletContext, InputStream inputStream) throws IOException {
        ProducerConfig producerConfig = ProducerConfig.getInstance(servletContext);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            XMLEventWriter writer;
            writer = XMLOutputFactory.newInstance().createXMLEventWriter(baos);
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // External entities are turned off so the parser does not resolve entity references
            // outside the template.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLEventReader reader = inputFactory.createXMLEventReader(inputStream);
            // iterate through the file to find the ports and replace the location with correct location
            boolean isSecure = false;
            // isSecure and portName are set on a port start element and then read when that port's
            // nested address element arrives.
            String portName = null;
            while (reader.hasNext()) {
                XMLEvent nextEvent = reader.nextEvent();
                // Document start and end events are never passed to the writer, so the output has
                // only what the element events produce.
                if (nextEvent instanceof StartDocument || nextEvent instanceof EndDocument) {
                    continue;
                }
                // isSupported is reset for every event, so only a port start element can turn
                // writing off, and only for that port.
                boolean isSupported = true;
                if (nextEvent instanceof StartElement) {
                    StartElement startElement = (StartElement) nextEvent;
                    if (startElement.getName().getLocalPart().equals("port")) {
                        QName attrName = new QName("name");
                        Attribute attribute = startElement.getAttributeByName(attrName);
                        portName = attribute.getValue();
                        // Each known port name picks its own security flag from ProducerConfig;
                        // registration and portlet management ports can also be turned off by
                        // config.
                        if ("WSRPServiceDescriptionService".equals(portName)) {
                            // Determine whether the port is secure
                            isSecure = producerConfig.isServiceDescriptionPortSecure();
                        }
                        else if ("WSRPBaseService".equals(portName)) {
                            isSecure = producerConfig.isMarkupPortSecure();
                        }
                        else if ("WSRPRegistrationService".equals(portName)) {
                            isSupported = producerConfig.getRequiresRegistration();
                            isSecure = producerConfig.isRegistrationPortSecure();
                        }
                        else if ("WSRPPortletManagementService".equals(portName)) {
                            isSupported = producerConfig.getSupportsPortletManagement();
                            isSecure = producerConfig.isPortletManagementPortSecure();
                        }
                        // The extension port is dropped only when all three hold: MIME is not
                        // accepted, extensions are not offered, and markup transport is not
                        // ATTACHMENT.
                        if (        (!producerConfig.getAcceptsMime() && !ProducerConfig.getInstance(servletContext).getOfferExtensions()) &&
                                !WsrpProducerConfigDocument.WsrpProducerConfig.ServiceConfig.Markup.Transport.ATTACHMENT.equals(ProducerConfig.getInstance(servletContext).getMarkupTransport()) &&
                                "WLP_WSRP_Ext_Service".equals(attribute.getValue())
                           ) {
                        	isSupported = false;
                            isSecure = producerConfig.isMarkupPortSecure();
                        }
                        if (!isSupported) { // so the rest of the events for this port should be thrown away
                            // Consumes events up to and including the closing port tag. Because
                            // isSupported stays false, neither the port start element nor any of
                            // these events reaches the writer, so the whole port vanishes from the
                            // output.
                            while (!(nextEvent instanceof EndElement) || nextEvent instanceof EndElement && !((EndElement) nextEvent).getName().getLocalPart().equals("port")) {
                                nextEvent = reader.nextEvent();//try to read the next events
                            }
                        }
                    }
                    else if (startElement.getName().getLocalPart().equals("address")) {
                        //If we still have a portName, we're dealing with an
                        //endpoint that is supported.
                        if (portName != null) {
                            // The template's location value is the default URL template name;
                            // processTemplate turns it into the real endpoint URL.
                            QName attrName = new QName("location");
                            Attribute attribute = startElement.getAttributeByName(attrName);
                            String value = attribute.getValue();
                            value = processTemplate(httpRequest, servletContext, value, isSecure, portName);
                            // Adding location attribute
                            attribute = XMLEventFactory.newInstance().createAttribute(attribute.getName(), value);
                            List<Attribute> attributes = new ArrayList<Attribute>(1);
                            attributes.add(attribute);
                            // The rebuilt start element carries only the new location attribute
                            // plus the original namespaces; other attributes on address are not
                            // copied.
                            nextEvent = XMLEventFactory.newInstance().createStartElement(startElement.getName(), attributes.iterator(), startElement.getNamespaces());
                        }
                    }
                }
                if (isSupported) {
                    writer.add(nextEvent);
                }
            }
            // Both streams are flushed so toByteArray below sees every byte the writer produced.
            writer.flush();
            baos.flush();
        }

        catch (XMLStreamException xmle) {
            debug.out(xmle);
            // XML errors are wrapped in an IOException with the original as cause, matching the
            // IOException that writeWsdl declares.
            IOException ioe = new IOException(xmle.getMessage());
            ioe.initCause(xmle);
            throw ioe;
        }
        return new ByteArrayInputStream(baos.toByteArray());
    }

    private InputStream getWsdlStream(HttpServletRequest httpRequest, ServletContext servletContext) {
        // Returns null when the web app has no resource by that name.
        return servletContext.getResourceAsStream(WSDL_TEMPLATE);
    }

    private String processTemplate(HttpServletRequest httpRequest, ServletContext servletContext, String val, boolean isSecure, String portName)
            throws IllegalStateException
    {
        // A template configured for this port replaces the name taken from the WSDL's location
        // attribute.
        Map<String, UrlInfo> templates = ProducerConfig.getInstance().getWsdlTemplateMappings();
        if (templates.containsKey(portName)) { // Use the template configured for this port
            if (debug.ON) debug.out("Found template: " + templates.get(portName));
            val = templates.get(portName).getTemplate();
        }
        // Handle the secureness
        if (isSecure) {
            // A secure port looks up a separately named template, for example "markup" becomes
            // "secure-markup".
            val = "secure-" + val;
        }
        URLTemplatesFactory urlTemplatesFactory = URLTemplatesFactory.getURLTemplatesFactory(servletContext);
        //Initialize the template factory if one is not found.
        if (urlTemplatesFactory == null) {
            urlTemplatesFactory = PageFlowUtils.createURLTemplatesFactory(servletContext);
            urlTemplatesFactory.load(servletContext);
            URLTemplatesFactory.initServletContext(servletContext, urlTemplatesFactory);
        }

        // Resolves the name through the reference group in WsdlGenerator; a missing reference or a
        // missing template each throws IllegalStateException naming the web app.
        String urlTemplateRef = urlTemplatesFactory.getTemplateNameByRef(WsdlGenerator.REF_GROUP_NAME, val);
        if (urlTemplateRef == null) {
            throw new IllegalStateException(formatter.wsdlUrlTemplateRefGroupMissing(ServerAdapter.getWebAppName(httpRequest)));
        }

        URLTemplate urlTemplate = urlTemplatesFactory.getURLTemplate(urlTemplateRef);
        if (urlTemplate == null) {
            throw new IllegalStateException(formatter.urlTemplateMissing(ServerAdapter.getWebAppName(httpRequest), val));
        }

        // The scheme follows the port's configured security, not the scheme of the incoming
        // request; getPort picks the matching listen port.
        if (isSecure) {
            urlTemplate.substitute(WsdlGenerator.URL_SCHEME, "https");
            urlTemplate.substitute(WsdlGenerator.URL_PORT, getPort(httpRequest, isSecure));
        } else {
            urlTemplate.substitute(WsdlGenerator.URL_SCHEME, "http");
            urlTemplate.substitute(WsdlGenerator.URL_PORT, getPort(httpRequest, isSecure));
        }

        urlTemplate.substitute(WsdlGenerator.URL_DOMAIN, httpRequest.getServerName());
        urlTemplate.substitute(WsdlGenerator.URL_CONTEXT_PATH, httpRequest.getContextPath());
        // The path comes from WsdlPortConfig, so the URL points at the servlet that serves this
        // port.
        urlTemplate.substitute(WsdlGenerator.URL_PATH, WsdlPortConfig.getInstance(servletContext).getWsdlPortForPortName(portName));

        val = urlTemplate.format(true);
        if (val.endsWith("?")) val = val.substring(0, val.length() - 1);
        return val;

    }

    /**
     * Needs the server's kernel identity, fetched with doPrivileged, to read listen ports from
     * ServerConfiguration. When the request's security matches the wanted security, it returns the
     * request's own port; otherwise it returns the server's SSL or plain listen port.
     */
    private int getPort(HttpServletRequest httpRequest, boolean isSecure) {
        AuthenticatedSubject kernelId
                = (AuthenticatedSubject) AccessController.doPrivileged(
                PrivilegedActions.getKernelIdentityAction()
        );
        if (isSecure) {
            if (httpRequest.isSecure()) {
                return httpRequest.getServerPort();
            } else {
                return ServerConfiguration.getServer(kernelId).getSSL().getListenPort();
            }
        } else {
            if (httpRequest.isSecure()) {
                return ServerConfiguration.getServer(kernelId).getListenPort();
            } else {
                return httpRequest.getServerPort();
            }
        }
    }
}
