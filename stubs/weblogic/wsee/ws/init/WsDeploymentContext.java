// Stand-in for the application server's web-service deployment context (host code, not part of this project).
package weblogic.wsee.ws.init;

import weblogic.wsee.ws.WsService;

/**
 * The service being deployed and the context path of its web application.
 */
public class WsDeploymentContext
{
    private final WsService service;
    private final String contextPath;

    public WsDeploymentContext(WsService service, String contextPath)
    {
        this.service = service;
        this.contextPath = contextPath;
    }

    public WsService getWsService()
    {
        return service;
    }

    public String getContextPath()
    {
        return contextPath;
    }
}
