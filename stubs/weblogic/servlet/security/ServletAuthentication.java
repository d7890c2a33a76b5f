// Stand-in for the application server's programmatic web login (host code, not part of this project).
package weblogic.servlet.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.servlet.internal.session.SessionInternal;

/**
 * Logs a subject in to a request and its session, and out again. ServletRequestImpl reports the
 * logged-in user from getUserPrincipal.
 */
public final class ServletAuthentication
{
    /** Internal session attribute holding the logged-in AuthenticatedSubject. */
    public static final String SUBJECT = "weblogic.authuser";

    /** Makes the subject's user the user of this request and of later requests of its session. */
    public static void runAs(AuthenticatedSubject subject, HttpServletRequest request)
    {
        ServletRequestImpl original = ServletRequestImpl.getOriginalRequest(request);
        if (original != null)
        {
            original.setRunAsSubject(subject);
        }
        ((SessionInternal) request.getSession(true)).setInternalAttribute(SUBJECT, subject);
    }

    /** Ends the login done by runAs for this request and its session. */
    public static void logout(HttpServletRequest request)
    {
        ServletRequestImpl original = ServletRequestImpl.getOriginalRequest(request);
        if (original != null)
        {
            original.setRunAsSubject(null);
        }
        HttpSession session = request.getSession(false);
        if (session instanceof SessionInternal)
        {
            ((SessionInternal) session).setInternalAttribute(SUBJECT, null);
        }
    }
}
