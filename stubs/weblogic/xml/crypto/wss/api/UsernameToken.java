// Stand-in for the application server's WS-Security username token (host code, not part of this project).
package weblogic.xml.crypto.wss.api;

/**
 * A WS-Security UsernameToken.
 */
public interface UsernameToken
{
    String getUsername();
}
