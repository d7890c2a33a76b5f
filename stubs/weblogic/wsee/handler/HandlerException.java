// Stand-in for the application server's web-services handler error (host code, not part of this project).
package weblogic.wsee.handler;

/**
 * Thrown when a handler list cannot be changed as asked.
 */
public class HandlerException extends Exception
{
    public HandlerException(String message)
    {
        super(message);
    }
}
