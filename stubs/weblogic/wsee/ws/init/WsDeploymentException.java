// Stand-in for the application server's web-service deployment error (host code, not part of this project).
package weblogic.wsee.ws.init;

/**
 * Thrown by a deployment listener to fail the deployment.
 */
public class WsDeploymentException extends Exception
{
    public WsDeploymentException(String message)
    {
        super(message);
    }
}
