// Stand-in for the application server's deployed web-service port (host code, not part of this project).
package weblogic.wsee.ws;

import javax.xml.namespace.QName;

import weblogic.wsee.handler.HandlerList;
import weblogic.wsee.wsdl.WsdlPort;

/**
 * A port of a deployed service: its WSDL name, the path it is served at, and its handler chain.
 */
public class WsPort
{
    private final WsService service;
    private final WsdlPort wsdlPort;
    private final String path;
    private final HandlerList handlers = new HandlerList();

    public WsPort(WsService service, QName name, String path)
    {
        this.service = service;
        this.wsdlPort = new WsdlPort(name);
        this.path = path;
    }

    public WsService getService()
    {
        return service;
    }

    public WsdlPort getWsdlPort()
    {
        return wsdlPort;
    }

    /** The path within the web app, e.g. /producer/wsrp-1.0/markup. */
    public String getPath()
    {
        return path;
    }

    public HandlerList getInternalHandlerList()
    {
        return handlers;
    }
}
