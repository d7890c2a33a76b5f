// Stand-in for the application server's security facade (host code, not part of this project).
package weblogic.security;

import javax.security.auth.Subject;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.SecurityServiceManager;

/**
 * Access to the identity the current thread runs as.
 */
public final class Security
{
    /** The subject pushed last on this thread, or an empty (anonymous) subject. */
    public static Subject getCurrentSubject()
    {
        AuthenticatedSubject current = SecurityServiceManager.getCurrentSubject();
        return current == null ? new Subject() : current.getSubject();
    }
}
