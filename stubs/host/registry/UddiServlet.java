// Stand-in for the host's UDDI v2 SOAP endpoint: serves the in-process jUDDI registry over HTTP (host code, not part of this project).
package host.registry;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The registry's inquiry and publish URLs (map it to e.g. /uddi/*; both paths take any UDDI v2
 * operation): a SOAP 1.1 POST gets the registry's answer, or a Server fault; a GET gets a short
 * text. Starts the registry at init, its database in init-param (or system property)
 * wsrp.registry.dir, else in memory.
 */
public class UddiServlet extends HttpServlet
{
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    public void init() throws ServletException
    {
        try
        {
            String dir = getInitParameter("wsrp.registry.dir");
            if (dir == null)
                RegistryHost.start();
            else
                RegistryHost.start(new File(dir));
        }
        catch (Exception e)
        {
            throw new ServletException("Cannot start the UDDI registry", e);
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.setContentType("text/plain");
        response.getWriter().println("UDDI v2 registry: POST SOAP requests here.");
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Element answer = null;
        String fault = null;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList bodies = factory.newDocumentBuilder().parse(request.getInputStream())
                .getElementsByTagNameNS(SOAP, "Body");
            Node child = bodies.getLength() == 0 ? null : bodies.item(0).getFirstChild();
            while (child != null && !(child instanceof Element))
                child = child.getNextSibling();
            if (child == null)
                throw new IllegalArgumentException("No UDDI request in the SOAP body");
            answer = new RegistryTransport().send((Element) child, null);
        }
        catch (Exception e)
        {
            fault = e.toString();
            for (Throwable t = e; t != null; t = t.getCause()) // the registry's own message is the innermost
                if (t.getMessage() != null)
                    fault = t.getMessage();
        }
        response.setStatus(fault == null ? 200 : 500);
        response.setContentType("text/xml; charset=utf-8");
        Writer out = response.getWriter();
        out.write("<soapenv:Envelope xmlns:soapenv=\"" + SOAP + "\"><soapenv:Body>");
        if (fault != null)
            out.write("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
                      + fault.replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soapenv:Fault>");
        else
        {
            try
            {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                transformer.transform(new DOMSource(answer), new StreamResult(out));
            }
            catch (Exception e)
            {
                throw new IOException(e);
            }
        }
        out.write("</soapenv:Body></soapenv:Envelope>");
    }
}
