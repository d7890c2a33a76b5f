package com.bea.wsrp.producer.local;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.container.ProducerEndPoint;
import com.bea.wsrp.transport.soap.Message;

import java.lang.reflect.Field;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.servlet.internal.WebAppServletContext;
import weblogic.servlet.internal.session.SessionContext;
import weblogic.servlet.internal.session.SessionInternal;

/**
 * Singleton that runs a producer request in the same server for a local consumer. Headers and
 * cookies travel through the SOAP request and response messages via the two wrappers.
 */
public class LocalProducerEndPoint {

	private static LocalProducerEndPoint instance = new LocalProducerEndPoint();

	private static final Debug debug = Debug.getInstance(LocalProducerEndPoint.class);

	public static LocalProducerEndPoint getInstance() {
		return instance;
	}

	private LocalProducerEndPoint() {

	}

	public void processNow(ProducerEndPoint producerEndPoint, Message requestMessage, HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext, Message responseMessage) {
		// get the needed Request/Response Wrappers
		LocalProxyRequestWrapper requestWrapper = new LocalProxyRequestWrapper(request, response, servletContext,
				requestMessage);
		LocalProxyResponseWrapper responseWrapper = new LocalProxyResponseWrapper(response, responseMessage);
		// reset the "sessionExistanceChecked" flag in the original request
		// to false so it will check again for a session in the cookie
		// of the underlying request
		HttpServletRequest origRequest = request;
		// Unwraps to the innermost request. The cast below needs it to be the container's
		// ServletRequestImpl, otherwise a ClassCastException is thrown.
		while (origRequest instanceof HttpServletRequestWrapper) {
			origRequest = (HttpServletRequest)((HttpServletRequestWrapper)origRequest).getRequest();
		}

		ServletRequestImpl.SessionHelper sessionHelper = ((ServletRequestImpl)origRequest).getSessionHelper();

		if (sessionHelper != null)
		{
			try {
				// Clears the container's private flag so the underlying request looks for a
				// session cookie again. Any failure here, such as a missing field or denied
				// access, is only logged and processing goes on.
				Field f = ServletRequestImpl.SessionHelper.class.getDeclaredField("sessionExistanceChecked");
				f.setAccessible(true);
				f.setBoolean(sessionHelper,false);
			} catch (Throwable cause)
			{
				debug.out(cause);
			}
		}

		// we need to set the remote user's AuthenticatedSubject as the same
		// subject for the local request as well
		AuthenticatedSubject subject = (AuthenticatedSubject) request.getAttribute("com.bea.wsrp.proxy.LocalProxy.subject");

		// Turn around and call the local process method of the producer
		request.removeAttribute("com.bea.wsrp.proxy.LocalProxy.subject");
		// The subject attribute is removed first so the producer's request no longer carries it.
		// The subject is null if the attribute was never set.
		producerEndPoint.processNow(requestMessage, requestWrapper, responseWrapper, subject, responseMessage);



		if (ProducerConfig.getInstance(servletContext).isIsolateSessionCookiesForLocalConsumer()) {
			// we need to make sure to include a new JSESSIONID to the response
			// from the producer IF a new session has been created
			if (requestWrapper.getNewSessionCookieValue() != null) {
				// if so, get the session cookie name of the original request
				ServletRequestImpl origReq = ServletRequestImpl.getOriginalRequest(request);
				// Fallback cookie name, used only when no original container request is found.
				String sessionCookieName = "JSESSIONID";
				if (origReq != null) {
					sessionCookieName = origReq.getContext().getSessionContext().getConfigMgr()
							.getCookieName();
				}
				// now write that back to the responsewrapper
				Cookie cookie = new Cookie(sessionCookieName, requestWrapper.getNewSessionCookieValue());
				// Reached only when the request wrapper created a new session while the producer
				// ran.
				responseWrapper.addCookie(cookie);
			}

			// then sync the session state between the consumer/producer
			HttpSession httpSession = requestWrapper.getSession(false);
			if (httpSession != null) {
				((WebAppServletContext)servletContext).getSessionContext().sync(httpSession);
			}
		} else
		{

			HttpSession session = requestWrapper.getSession(false);

			if (session != null)
			{
				SessionContext sessionContext =
						((WebAppServletContext)session.getServletContext()).getSessionContext();


				String sessionCookieName = sessionContext.getConfigMgr().getCookieName();

				String sessionID = ((SessionInternal) session).getIdWithServerInfo();

				Cookie sessionCookie = new Cookie(sessionCookieName,sessionID);

				sessionCookie.setComment(sessionContext.getConfigMgr().getCookieComment());

				sessionCookie.setMaxAge(sessionContext.getConfigMgr().getCookieMaxAgeSecs());

				String domain = sessionContext.getConfigMgr().getCookieDomain();
				if (domain != null) {
					sessionCookie.setDomain(domain);
				}

				sessionCookie.setPath(sessionContext.getConfigMgr().getCookiePath());

				if (sessionContext.getConfigMgr().isCookieSecure()) {
					sessionCookie.setSecure(true);
				}

				Cookie sessionCookieInRequest = requestWrapper.getCookie(sessionCookieName);

				// Cookies are re-sent only when the request had no session cookie, or its name,
				// domain, path or value differ from the current session's. The request's own
				// session cookie is skipped, so only the new one is sent.
				if (sessionCookieInRequest == null || !equals(sessionCookieInRequest,sessionCookie))
				{
					//need to add the cookies except the session cookie since we have a new one
					Cookie[] cookies = requestWrapper.getCookies();
					int cookieCount = cookies == null ? 0 : cookies.length;
					for (int icookie = 0; icookie < cookieCount; icookie++) {
						Cookie cookie = cookies[icookie];
						if (cookie != null && !cookie.getName().equals(sessionCookieName))
							responseWrapper.addCookie(cookie);
					}
					responseWrapper.addCookie(sessionCookie);
				}
			}
		}
	}

	/**
	 * Compares name, domain, path and value only; comment, max age and the secure flag are
	 * ignored. Two nulls are equal; one null is unequal.
	 */
	private static boolean equals(Cookie lhs, Cookie rhs)
	{
		if (lhs == rhs) return true;

		if (lhs == null || rhs == null) return false;

		return equals(lhs.getName(),rhs.getName())
						&& equals(lhs.getDomain(),rhs.getDomain())
						&& equals(lhs.getPath(),rhs.getPath())
						&& equals(lhs.getValue(),rhs.getValue());
	}

	private static boolean equals(Object lhs, Object rhs)
	{
		// Null-safe equality: two nulls count as equal.
		return lhs == rhs || (lhs != null && lhs.equals(rhs));
	}

}
