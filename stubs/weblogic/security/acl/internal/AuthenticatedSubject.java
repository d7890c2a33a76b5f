// Stand-in for the application server's authenticated subject (host code, not part of this project).
package weblogic.security.acl.internal;

import java.security.Principal;

import javax.security.auth.Subject;

/**
 * An authenticated identity: a JAAS subject whose user is a {@link UserPrincipal}.
 */
public final class AuthenticatedSubject
{
    private final Subject subject;

    private AuthenticatedSubject(Subject subject)
    {
        this.subject = subject;
    }

    /** Wraps a JAAS subject; null gives null. */
    public static AuthenticatedSubject getFromSubject(Subject subject)
    {
        return subject == null ? null : new AuthenticatedSubject(subject);
    }

    /** A subject holding one user principal of the given name (no principal for null). */
    public static Subject user(String name)
    {
        Subject s = new Subject();
        if (name != null)
        {
            s.getPrincipals().add(new UserPrincipal(name));
        }
        return s;
    }

    public Subject getSubject()
    {
        return subject;
    }

    public boolean equals(Object o)
    {
        return o instanceof AuthenticatedSubject && subject.equals(((AuthenticatedSubject) o).subject);
    }

    public int hashCode()
    {
        return subject.hashCode();
    }

    public String toString()
    {
        return "AuthenticatedSubject" + new java.util.ArrayList<Object>(subject.getPrincipals());
    }

    /** The user principal of a subject; equal to any principal of this class with the same name. */
    public static final class UserPrincipal implements Principal, java.io.Serializable
    {
        private final String name;

        public UserPrincipal(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public boolean equals(Object o)
        {
            return o instanceof UserPrincipal && name.equals(((UserPrincipal) o).name);
        }

        public int hashCode()
        {
            return name.hashCode();
        }

        public String toString()
        {
            return name;
        }
    }
}
