// Stand-in for the application server's session cookie configuration (host code, not part of this project).
package weblogic.servlet.internal.session;

/**
 * The session cookie settings of a web application, read from its Jetty session manager.
 */
public final class SessionConfigManager
{
    private final SessionContext sessions;

    SessionConfigManager(SessionContext sessions)
    {
        this.sessions = sessions;
    }

    public String getCookieName()
    {
        return sessions.manager().getSessionCookie();
    }

    /** Jetty's session cookies carry no comment, so this is null. */
    public String getCookieComment()
    {
        return null;
    }

    public int getCookieMaxAgeSecs()
    {
        return sessions.manager().getMaxCookieAge();
    }

    public String getCookieDomain()
    {
        return sessions.manager().getSessionDomain();
    }

    /** The configured path, else the context path ("/" for the root context). */
    public String getCookiePath()
    {
        String path = sessions.manager().getSessionPath();
        if (path == null)
        {
            path = sessions.getServletContext().getContextPath();
        }
        return path == null || path.length() == 0 ? "/" : path;
    }

    public boolean isCookieSecure()
    {
        return sessions.manager().getSecureCookies();
    }
}
