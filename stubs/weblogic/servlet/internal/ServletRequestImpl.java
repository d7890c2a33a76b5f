// Stand-in for the application server's servlet request (host code, not part of this project).
package weblogic.servlet.internal;

import java.security.Principal;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import weblogic.security.SubjectUtils;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.servlet.internal.session.SessionInternal;
import weblogic.servlet.security.ServletAuthentication;

/**
 * The container's request as the web application sees it (HostFilter puts it around Jetty's).
 * Its sessions are SessionInternal, and its user is the one ServletAuthentication.runAs set, if
 * any. It extends ServletRequestWrapper, not HttpServletRequestWrapper, so code that unwraps
 * HttpServletRequestWrappers to reach the container's request stops here.
 */
public class ServletRequestImpl extends ServletRequestWrapper implements HttpServletRequest
{
    private final WebAppServletContext context;
    private final SessionHelper sessionHelper = new SessionHelper();
    private AuthenticatedSubject runAsSubject;

    public ServletRequestImpl(HttpServletRequest request, WebAppServletContext context)
    {
        super(request);
        this.context = context;
    }

    /** The innermost ServletRequestImpl under request's wrappers, or null. */
    public static ServletRequestImpl getOriginalRequest(ServletRequest request)
    {
        while (!(request instanceof ServletRequestImpl) && request instanceof ServletRequestWrapper)
        {
            request = ((ServletRequestWrapper) request).getRequest();
        }
        return (ServletRequestImpl) (request instanceof ServletRequestImpl ? request : null);
    }

    public WebAppServletContext getContext()
    {
        return context;
    }

    public SessionHelper getSessionHelper()
    {
        return sessionHelper;
    }

    /** Sets (null clears) the subject this request runs as; see ServletAuthentication. */
    public void setRunAsSubject(AuthenticatedSubject subject)
    {
        runAsSubject = subject;
    }

    private HttpServletRequest http()
    {
        return (HttpServletRequest) getRequest();
    }

    /** The runAs user of this request or its session, else the container's user. */
    public Principal getUserPrincipal()
    {
        AuthenticatedSubject subject = runAsSubject;
        SessionInternal session = subject == null ? sessionHelper.getSession(false) : null;
        if (session != null)
        {
            subject = (AuthenticatedSubject) session.getInternalAttribute(ServletAuthentication.SUBJECT);
        }
        Principal user = subject == null ? null : SubjectUtils.getUserPrincipal(subject.getSubject());
        return user != null ? user : http().getUserPrincipal();
    }

    public String getRemoteUser()
    {
        Principal user = getUserPrincipal();
        return user == null ? null : user.getName();
    }

    public HttpSession getSession(boolean create)
    {
        return sessionHelper.getSession(create);
    }

    public HttpSession getSession()
    {
        return getSession(true);
    }

    public String getAuthType() { return http().getAuthType(); }
    public Cookie[] getCookies() { return http().getCookies(); }
    public long getDateHeader(String name) { return http().getDateHeader(name); }
    public String getHeader(String name) { return http().getHeader(name); }
    public Enumeration getHeaders(String name) { return http().getHeaders(name); }
    public Enumeration getHeaderNames() { return http().getHeaderNames(); }
    public int getIntHeader(String name) { return http().getIntHeader(name); }
    public String getMethod() { return http().getMethod(); }
    public String getPathInfo() { return http().getPathInfo(); }
    public String getPathTranslated() { return http().getPathTranslated(); }
    public String getContextPath() { return http().getContextPath(); }
    public String getQueryString() { return http().getQueryString(); }
    public boolean isUserInRole(String role) { return http().isUserInRole(role); }
    public String getRequestedSessionId() { return http().getRequestedSessionId(); }
    public String getRequestURI() { return http().getRequestURI(); }
    public StringBuffer getRequestURL() { return http().getRequestURL(); }
    public String getServletPath() { return http().getServletPath(); }
    public boolean isRequestedSessionIdValid() { return http().isRequestedSessionIdValid(); }
    public boolean isRequestedSessionIdFromCookie() { return http().isRequestedSessionIdFromCookie(); }
    public boolean isRequestedSessionIdFromURL() { return http().isRequestedSessionIdFromURL(); }
    /** @deprecated */
    public boolean isRequestedSessionIdFromUrl() { return http().isRequestedSessionIdFromURL(); }

    /**
     * Finds this request's session once and keeps it, until the session is invalidated or
     * sessionExistanceChecked is cleared; then the container is asked again.
     */
    public final class SessionHelper
    {
        private boolean sessionExistanceChecked;
        private SessionInternal session;

        SessionInternal getSession(boolean create)
        {
            if (!sessionExistanceChecked || (session != null && !session.isValid()))
            {
                session = context.getSessionContext().wrap(http().getSession(false));
                sessionExistanceChecked = true;
            }
            if (session == null && create)
            {
                session = context.getSessionContext().wrap(http().getSession(true));
            }
            return session;
        }
    }
}
