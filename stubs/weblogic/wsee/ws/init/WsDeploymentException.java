// Stand-in for the application server's web-service deployment error (host code, not part of this project).
package weblogic.wsee.ws.init;

/**
 * Thrown by a deployment listener to fail the deployment.
 */
public class WsDeploymentException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WsDeploymentException(String message)
    {
        super(message);
    }
}
