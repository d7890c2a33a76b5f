// Stand-in for the application server's authentication service (host code, not part of this project).
package weblogic.security.services;

import java.lang.reflect.Method;

import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * A plain identity asserter: the token names the user, who is trusted as is.
 */
public final class Authentication
{
    /**
     * Returns a subject for the user the token names. The token is the user name itself, a SAML
     * assertion element (its first NameIdentifier), or an object whose first public no-argument
     * method returning an Element gives that assertion.
     */
    public static Subject assertIdentity(String realmName, String tokenType, Object token) throws LoginException
    {
        String user = token instanceof String ? (String) token : nameIn(toElement(token));
        if (user == null || user.trim().length() == 0)
        {
            throw new FailedLoginException("No user in the " + tokenType + " token for realm " + realmName);
        }
        return AuthenticatedSubject.user(user.trim());
    }

    private static Element toElement(Object token) throws LoginException
    {
        if (token instanceof Element || token == null)
        {
            return (Element) token;
        }
        try
        {
            for (Method m : token.getClass().getMethods())
            {
                if (m.getParameterTypes().length == 0 && Element.class.isAssignableFrom(m.getReturnType()))
                {
                    return (Element) m.invoke(token);
                }
            }
        }
        catch (Exception e)
        {
            throw (LoginException) new LoginException(e.toString()).initCause(e);
        }
        return null;
    }

    private static String nameIn(Element assertion)
    {
        if (assertion == null)
        {
            return null;
        }
        NodeList ids = assertion.getElementsByTagNameNS("*", "NameIdentifier");
        if (ids.getLength() == 0)
        {
            ids = assertion.getElementsByTagNameNS("*", "NameID");
        }
        return ids.getLength() == 0 ? null : ids.item(0).getTextContent();
    }
}
