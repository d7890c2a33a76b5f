// Stand-in for the application server's cookie header parse error (host code, not part of this project).
package weblogic.servlet.internal;

/**
 * Thrown for a Cookie header that cannot be parsed.
 */
public class MalformedCookieHeaderException extends Exception
{
    public MalformedCookieHeaderException(String message)
    {
        super(message);
    }
}
