// Stand-in for the application server's privileged security actions (host code, not part of this project).
package weblogic.security.service;

import java.security.PrivilegedAction;

/**
 * Factory of privileged actions; run the kernel identity action in AccessController.doPrivileged.
 */
public final class PrivilegedActions
{
    /** An action whose result is the server's kernel AuthenticatedSubject. */
    public static PrivilegedAction<Object> getKernelIdentityAction()
    {
        return new PrivilegedAction<Object>()
        {
            public Object run()
            {
                return SecurityServiceManager.KERNEL;
            }
        };
    }
}
