// Stand-in for the application server's HTTP session (host code, not part of this project).
package weblogic.servlet.internal.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * A container session with internal attributes (hidden from the application's attribute names)
 * and the container's ids.
 */
public class SessionInternal implements HttpSession
{
    private static final String INTERNAL = "weblogic.servlet.internal.session.";

    private final HttpSession session;
    private final SessionContext sessionContext;

    SessionInternal(HttpSession session, SessionContext sessionContext)
    {
        this.session = session;
        this.sessionContext = sessionContext;
    }

    HttpSession unwrap()
    {
        return session;
    }

    public Object getInternalAttribute(String name)
    {
        return session.getAttribute(INTERNAL + name);
    }

    /** Sets an internal attribute; null removes it. */
    public void setInternalAttribute(String name, Object value)
    {
        if (value == null)
        {
            session.removeAttribute(INTERNAL + name);
        }
        else
        {
            session.setAttribute(INTERNAL + name, value);
        }
    }

    /** The id without the server part. */
    public String getInternalId()
    {
        return sessionContext.manager().getClusterId(session);
    }

    /** The id with the server part, as sent in the session cookie. */
    public String getIdWithServerInfo()
    {
        return sessionContext.manager().getNodeId(session);
    }

    public boolean isValid()
    {
        return sessionContext.manager().isValid(session);
    }

    public ServletContext getServletContext()
    {
        return sessionContext.getServletContext();
    }

    /** The application's attribute names, without internal ones. */
    public Enumeration getAttributeNames()
    {
        List<String> names = new ArrayList<String>();
        for (Enumeration e = session.getAttributeNames(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            if (!name.startsWith(INTERNAL))
            {
                names.add(name);
            }
        }
        return Collections.enumeration(names);
    }

    public String[] getValueNames()
    {
        List names = Collections.list(getAttributeNames());
        return (String[]) names.toArray(new String[names.size()]);
    }

    public long getCreationTime() { return session.getCreationTime(); }
    public String getId() { return session.getId(); }
    public long getLastAccessedTime() { return session.getLastAccessedTime(); }
    public void setMaxInactiveInterval(int interval) { session.setMaxInactiveInterval(interval); }
    public int getMaxInactiveInterval() { return session.getMaxInactiveInterval(); }
    /** @deprecated */
    public javax.servlet.http.HttpSessionContext getSessionContext() { return session.getSessionContext(); }
    public Object getAttribute(String name) { return session.getAttribute(name); }
    /** @deprecated */
    public Object getValue(String name) { return session.getAttribute(name); }
    public void setAttribute(String name, Object value) { session.setAttribute(name, value); }
    /** @deprecated */
    public void putValue(String name, Object value) { session.setAttribute(name, value); }
    public void removeAttribute(String name) { session.removeAttribute(name); }
    /** @deprecated */
    public void removeValue(String name) { session.removeAttribute(name); }
    public void invalidate() { session.invalidate(); }
    public boolean isNew() { return session.isNew(); }

    public boolean equals(Object o)
    {
        return o instanceof SessionInternal && session.equals(((SessionInternal) o).session);
    }

    public int hashCode()
    {
        return session.hashCode();
    }
}
