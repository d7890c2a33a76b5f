// Stand-in for the application server's application service (host code, not part of this project).
package weblogic.j2ee;

import weblogic.security.service.SecurityServiceManager;

/**
 * Describes the application the current request belongs to.
 */
public final class J2EEApplicationService
{
    private static final ApplicationContext CURRENT = new ApplicationContext(SecurityServiceManager.getDefaultRealmName());

    /** The single deployed application: this host runs one web application. */
    public static ApplicationContext getCurrentApplicationContext()
    {
        return CURRENT;
    }

    /** An application and the security realm it uses. */
    public static final class ApplicationContext
    {
        private final String realm;

        ApplicationContext(String realm)
        {
            this.realm = realm;
        }

        public String getApplicationSecurityRealmName()
        {
            return realm;
        }
    }
}
