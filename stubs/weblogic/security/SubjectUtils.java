// Stand-in for the application server's subject helpers (host code, not part of this project).
package weblogic.security;

import java.security.Principal;

import javax.security.auth.Subject;

import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * Reads the user out of a subject.
 */
public final class SubjectUtils
{
    /** The subject's user principal, or null for a null or anonymous subject. */
    public static Principal getUserPrincipal(Subject subject)
    {
        if (subject != null)
        {
            for (Principal p : subject.getPrincipals(AuthenticatedSubject.UserPrincipal.class))
            {
                return p;
            }
        }
        return null;
    }

    /** The subject's user name, or null when it has no user. */
    public static String getUsername(AuthenticatedSubject subject)
    {
        Principal p = subject == null ? null : getUserPrincipal(subject.getSubject());
        return p == null ? null : p.getName();
    }
}
