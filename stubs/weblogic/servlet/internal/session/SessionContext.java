// Stand-in for the application server's session manager of a web application (host code, not part of this project).
package weblogic.servlet.internal.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.SessionManager;
import org.eclipse.jetty.servlet.ServletContextHandler;

import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.servlet.internal.ServletResponseImpl;
import weblogic.servlet.internal.WebAppServletContext;

/**
 * The sessions of one web application, kept by its Jetty session manager and handed out as
 * SessionInternal.
 */
public class SessionContext
{
    /** Request attribute where Jetty keeps the id of a session it created for the request. */
    private static final String NEW_SESSION_ID = "org.eclipse.jetty.server.newSessionId";

    private final WebAppServletContext context;
    private final SessionConfigManager configMgr = new SessionConfigManager(this);

    public SessionContext(WebAppServletContext context)
    {
        this.context = context;
    }

    SessionManager manager()
    {
        return ((ServletContextHandler) context.getContextHandler()).getSessionHandler().getSessionManager();
    }

    public WebAppServletContext getServletContext()
    {
        return context;
    }

    /** The session cookie settings. */
    public SessionConfigManager getConfigMgr()
    {
        return configMgr;
    }

    /**
     * Creates a session that is not the request's own session (the id argument is not used: Jetty
     * picks a fresh id). The caller sends its cookie and ends its use with sync.
     */
    public SessionInternal getNewSession(String id, ServletRequestImpl request, ServletResponseImpl response)
    {
        HttpServletRequest fresh = request == null ? null : new HttpServletRequestWrapper(request)
        {
            public String getRequestedSessionId()
            {
                return null;
            }

            public Object getAttribute(String name)
            {
                return NEW_SESSION_ID.equals(name) ? null : super.getAttribute(name);
            }

            public void setAttribute(String name, Object value)
            {
                if (!NEW_SESSION_ID.equals(name))
                {
                    super.setAttribute(name, value);
                }
            }
        };
        return wrap(manager().newHttpSession(fresh));
    }

    /** The valid session with this id, marked as in use until sync; null if there is none. */
    public SessionInternal getSessionInternal(String id, ServletRequestImpl request, ServletResponseImpl response)
    {
        HttpSession session = id == null ? null : manager().getHttpSession(id);
        if (session == null || !manager().isValid(session))
        {
            return null;
        }
        manager().access(session, request != null && request.isSecure());
        return wrap(session);
    }

    /** Ends the use of a session got from getNewSession or getSessionInternal, storing its state. */
    public void sync(HttpSession session)
    {
        manager().complete(session instanceof SessionInternal ? ((SessionInternal) session).unwrap() : session);
    }

    /** The SessionInternal view of a container session (null stays null). */
    public SessionInternal wrap(HttpSession session)
    {
        if (session == null || session instanceof SessionInternal)
        {
            return (SessionInternal) session;
        }
        return new SessionInternal(session, this);
    }
}
