// Stand-in for the application server's security service manager (host code, not part of this project).
package weblogic.security.service;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayDeque;
import java.util.Deque;

import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * Keeps the per-thread stack of subjects the current work runs as. Only the kernel identity may
 * change it; the host filter clears it when a request ends.
 */
public final class SecurityServiceManager
{
    /** Name of the only realm. */
    public static final String DEFAULT_REALM = "myrealm";

    private static final ThreadLocal<Deque<AuthenticatedSubject>> STACK = new ThreadLocal<Deque<AuthenticatedSubject>>()
    {
        protected Deque<AuthenticatedSubject> initialValue()
        {
            return new ArrayDeque<AuthenticatedSubject>();
        }
    };

    /** The server's own identity, handed out by PrivilegedActions only. */
    static final AuthenticatedSubject KERNEL = AuthenticatedSubject.getFromSubject(AuthenticatedSubject.user("<kernel>"));

    public static String getDefaultRealmName()
    {
        return DEFAULT_REALM;
    }

    /** Makes subject the current one of this thread. */
    public static void pushSubject(AuthenticatedSubject kernelId, AuthenticatedSubject subject)
    {
        check(kernelId);
        STACK.get().push(subject);
    }

    public static AuthenticatedSubject popSubject(AuthenticatedSubject kernelId)
    {
        check(kernelId);
        return STACK.get().poll();
    }

    /** The subject this thread runs as, or null when none was pushed. */
    public static AuthenticatedSubject getCurrentSubject()
    {
        return STACK.get().peek();
    }

    /** Drops every pushed subject of this thread. */
    public static void clearSubjects()
    {
        STACK.get().clear();
    }

    /** Runs action as subject; a checked exception of the action comes back wrapped. */
    public static Object runAs(AuthenticatedSubject kernelId, AuthenticatedSubject subject,
                               PrivilegedExceptionAction<?> action) throws PrivilegedActionException
    {
        pushSubject(kernelId, subject);
        try
        {
            return action.run();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new PrivilegedActionException(e);
        }
        finally
        {
            popSubject(kernelId);
        }
    }

    private static void check(AuthenticatedSubject kernelId)
    {
        if (kernelId != KERNEL)
        {
            throw new SecurityException("Only the kernel identity may change the current subject");
        }
    }
}
