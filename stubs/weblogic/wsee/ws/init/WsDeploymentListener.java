// Stand-in for the application server's web-service deployment hook (host code, not part of this project).
package weblogic.wsee.ws.init;

/**
 * Called once a web service is deployed, before it serves requests.
 */
public interface WsDeploymentListener
{
    void process(WsDeploymentContext context) throws WsDeploymentException;
}
