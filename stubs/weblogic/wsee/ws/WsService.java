// Stand-in for the application server's deployed web service (host code, not part of this project).
package weblogic.wsee.ws;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import weblogic.wsee.wsdl.WsdlService;

/**
 * A deployed web service: its ports, by local name, and its WSDL.
 */
public class WsService
{
    private final Map<String, WsPort> ports = new LinkedHashMap<String, WsPort>();
    private final WsdlService wsdlService;

    /** @param wsdlResource web app resource holding the service's WSDL */
    public WsService(String wsdlResource)
    {
        wsdlService = new WsdlService(this, wsdlResource);
    }

    public WsPort addPort(QName name, String path)
    {
        WsPort port = new WsPort(this, name, path);
        ports.put(name.getLocalPart(), port);
        return port;
    }

    /** The port with this local name, or null. */
    public WsPort getPort(String localName)
    {
        return ports.get(localName);
    }

    /** The WsPorts, in the order added. */
    public Iterator getPorts()
    {
        return ports.values().iterator();
    }

    public WsdlService getWsdlService()
    {
        return wsdlService;
    }
}
