// Stand-in for the application server's published service WSDL (host code, not part of this project).
package weblogic.wsee.wsdl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import weblogic.wsee.ws.WsPort;
import weblogic.wsee.ws.WsService;

/**
 * The WSDL of a service, read from a web app resource and published through its WsdlFilter.
 */
public class WsdlService
{
    private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

    private final WsService service;
    private final String resource;
    private WsdlFilter filter;

    public WsdlService(WsService service, String resource)
    {
        this.service = service;
        this.resource = resource;
    }

    public void setWsdlFilter(WsdlFilter filter)
    {
        this.filter = filter;
    }

    /**
     * Writes the WSDL without the ports and message parts the filter drops; each port's address
     * points at the port on the server of the request (through the filter's rewritePortUrl).
     */
    public void writeWsdl(HttpServletRequest request, HttpServletResponse response, ServletContext context)
            throws IOException
    {
        InputStream in = context.getResourceAsStream(resource);
        if (in == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No WSDL at " + resource);
            return;
        }
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(in);
            Element defs = doc.getDocumentElement();
            String tns = defs.getAttribute("targetNamespace");
            for (Element message : children(defs, WSDL_NS, "message"))
            {
                QName messageName = new QName(tns, message.getAttribute("name"));
                for (Element part : children(message, WSDL_NS, "part"))
                {
                    if (filter != null && !filter.isMessagePartSupported(messageName, part.getAttribute("name")))
                    {
                        message.removeChild(part);
                    }
                }
            }
            for (Element svc : children(defs, WSDL_NS, "service"))
            {
                for (Element port : children(svc, WSDL_NS, "port"))
                {
                    QName portName = new QName(tns, port.getAttribute("name"));
                    WsPort wsPort = service.getPort(portName.getLocalPart());
                    if (filter != null && !filter.isPortSupported(portName))
                    {
                        svc.removeChild(port);
                    }
                    else if (wsPort != null)
                    {
                        for (Element address : children(port, null, "address"))
                        {
                            address.setAttribute("location", address(request, portName, wsPort, address.getAttribute("location")));
                        }
                    }
                }
            }
            response.setContentType("text/xml; charset=UTF-8");
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
                                                                        new StreamResult(response.getOutputStream()));
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Cannot publish the WSDL " + resource + ": " + e, e);
        }
        finally
        {
            in.close();
        }
    }

    private String address(HttpServletRequest request, QName portName, WsPort port, String origUrl)
    {
        String serviceUri = request.getContextPath() + port.getPath();
        String listenPort = String.valueOf(request.getServerPort());
        if (filter != null)
        {
            return filter.rewritePortUrl(portName, request.getScheme(), request.getServerName(), listenPort, serviceUri, origUrl);
        }
        return request.getScheme() + "://" + request.getServerName() + ":" + listenPort + serviceUri;
    }

    /** Child elements with this local name, in namespace ns (any namespace for null). */
    private static List<Element> children(Element parent, String ns, String localName)
    {
        List<Element> found = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && localName.equals(n.getLocalName()) && (ns == null || ns.equals(n.getNamespaceURI())))
            {
                found.add((Element) n);
            }
        }
        return found;
    }
}
