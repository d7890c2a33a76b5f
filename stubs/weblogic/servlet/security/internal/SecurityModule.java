// Stand-in for the application server's web security module (host code, not part of this project).
package weblogic.servlet.security.internal;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.servlet.internal.HttpServer;

/**
 * Gives the subject of the user a web request runs as.
 */
public final class SecurityModule
{
    /** A subject for the request's user, or an anonymous (empty) one. */
    public static AuthenticatedSubject getCurrentUser(HttpServer server, HttpServletRequest request)
    {
        Principal user = request.getUserPrincipal();
        return AuthenticatedSubject.getFromSubject(user == null ? new Subject() : AuthenticatedSubject.user(user.getName()));
    }
}
