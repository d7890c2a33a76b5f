package com.bea.wsrp.producer.local;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.transport.soap.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import weblogic.servlet.internal.CookieParser;
import weblogic.servlet.internal.MalformedCookieHeaderException;
import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.servlet.internal.ServletResponseImpl;
import weblogic.servlet.internal.WebAppServletContext;
import weblogic.servlet.internal.session.SessionInternal;
import weblogic.utils.StringUtils;

/**
 * Request seen by the producer in local mode. Headers and cookies come from the SOAP message's
 * MIME headers and fall back to the wrapped request. Sessions can be isolated to the producer's
 * context.
 */
public final class LocalProxyRequestWrapper extends HttpServletRequestWrapper {

	private final static Debug debug = Debug.getInstance(LocalProxyRequestWrapper.class);
	private final Message requestMessage;
	private Cookie cookies[];
	private String characterEncoding;

	private String initCookieValue;
	private String newSessionCookieValue;
	private String producerContextPath;
	private HttpServletResponse httpResponse;
	private ServletContext servletContext;
	private HttpSession cachedSession = null;

	LocalProxyRequestWrapper(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext,
			Message requestMessage) {
		//constructor the wrapper with the wrappered request
		super(request);
		this.requestMessage = requestMessage;
		this.httpResponse = response;
		this.servletContext = servletContext;
		// The original container request must be found here, or a NullPointerException follows.
		// initCookieValue keeps the incoming session id from the message cookies; null means none
		// was sent.
		ServletRequestImpl origRequest = ServletRequestImpl.getOriginalRequest(request);
		String sessionCookieName = origRequest.getContext().getSessionContext().getConfigMgr()
				.getCookieName();
		// This also fills the cookie cache, so later cookie changes in the message are not seen.
		Cookie sessionCookie = getCookie(sessionCookieName);
		if (sessionCookie != null) {
			initCookieValue = sessionCookie.getValue();
		}
		this.producerContextPath = origRequest.getContextPath();
	}

	Cookie getCookie(String name) {
		Cookie cookie = null;
		Cookie[] cookies = getCookies();
		int cookieCount = cookies == null ? 0 : cookies.length;
		// The first cookie with a matching name wins and the loop stops there. The name must not
		// be null.
		for (int icookie = 0; icookie < cookieCount && cookie == null; icookie++) {
			Cookie candidate = cookies[icookie];
			if (candidate != null && name.equals(candidate.getName())) {
				cookie = candidate;
			}
		}
		return cookie;
	}

	/**
	 * Returns the value of the specified request header
	 * as a long value that represents a Date object. Use
	 * this method with headers that contain dates, such as
	 * If-Modified-Since.
	 * <p/>
	 * <p>The date is returned as
	 * the number of milliseconds since January 1, 1970 GMT.
	 * The header name is case insensitive.
	 * <p/>
	 * <p>If the request did not have a header of the
	 * specified name, this method returns -1. If the header
	 * can't be converted to a date, the method throws
	 * an <code>IllegalArgumentException</code>.
	 *
	 * @param name a <code>String</code> specifying the
	 *             name of the header
	 * @return a <code>long</code> value
	 *         representing the date specified
	 *         in the header expressed as
	 *         the number of milliseconds
	 *         since January 1, 1970 GMT, or -1
	 *         if the named header was not
	 *         included with the request
	 */
	public long getDateHeader(String name) {
		String header = getHeader(name);
		long value = -1;
		if (header != null) {

			// Only the text before the first ';' is parsed. For example, "Sun, 06 Nov 1994
			// 08:49:37 GMT; length=10" uses just the date part. Text that Date cannot parse throws
			// IllegalArgumentException.
			Date date = new Date(StringUtils.upto(header, ';'));
			value = date.getTime();
		}
		return value;
	}

	/**
	 * Returns the value of the specified request header
	 * as a <code>String</code>. If the request did not include a header
	 * of the specified name, this method returns <code>null</code>.
	 * The header name is case insensitive. You can use
	 * this method with any request header.
	 *
	 * @param name a <code>String</code> specifying the
	 *             header name
	 * @return a <code>String</code> containing the
	 *         value of the requested
	 *         header, or <code>null</code>
	 *         if the request does not
	 *         have a header of that name
	 */
	public String getHeader(String name) {
		String header = null;
		// Content-Type goes through getContentType so a multipart type of the wrapped request
		// wins. Only a null result falls through to the plain header lookup.
		if ("Content-Type".equalsIgnoreCase(name)) {
			header = getContentType();
			if (header != null) {
				return header;
			}
		}
		return getHeaderInternal(name);
	}

	private String getHeaderInternal(String name) {
		String header;
		List<String> headers = requestMessage.getMimeHeaders(name);
		// The message takes precedence and only its first value is returned. An empty list counts
		// as absent.
		if (headers != null && headers.size() > 0) {
			header = headers.get(0);
		} else {
			header = super.getHeader(name);
		}
		return header;
	}

	/**
	 * Returns an enumeration of all the header names
	 * of the message and of the wrapped request.
	 *
	 * @return an enumeration of all the
	 *         header names sent with this
	 *         request
	 */

	public Enumeration<String> getHeaderNames() {
		// The set drops exact duplicate names, but names differing only in case both appear. Order
		// is unspecified.
		Set<String> tmp = new HashSet<String>();
		tmp.addAll(requestMessage.getMimeHeaders().keySet());
		Enumeration<?> iheaderName = super.getHeaderNames();
		while (iheaderName.hasMoreElements()) {
			String headerName = (String)iheaderName.nextElement();
			tmp.add(headerName);
		}
		return Collections.enumeration(tmp);
	}

	/**
	 * Returns all the values of the specified request header
	 * as an <code>Enumeration</code> of <code>String</code> objects.
	 * <p/>
	 * <p>Some headers, such as <code>Accept-Language</code> can be sent
	 * by clients as several headers each with a different value rather than
	 * sending the header as a comma separated list.
	 * <p/>
	 * <p>If the request did not include any headers
	 * of the specified name, this method returns an empty
	 * <code>Enumeration</code>.
	 * The header name is case insensitive. You can use
	 * this method with any request header.
	 *
	 * @param name a <code>String</code> specifying the
	 *             header name
	 * @return an <code>Enumeration</code> containing
	 *         the values of the requested header. If
	 *         the request does not have any headers of
	 *         that name return an empty
	 *         enumeration.
	 */
	public Enumeration<String> getHeaders(String name) {
		List<String> tmp = new ArrayList<String>();
		if ("Content-Type".equalsIgnoreCase(name)) {
			// Content-Type yields at most the single value from getContentType and is never
			// merged with other sources.
			if (getContentType() != null) {
				tmp.add(getContentType());
			}
			return Collections.enumeration(tmp);
		}
		// Message values come first, then the wrapped request's values. A header present in both
		// sources appears twice.
		List<String> headers = requestMessage.getMimeHeaders(name);
		if (headers != null) {
			tmp.addAll(headers);
		}

		Enumeration<?> iheader = super.getHeaders(name);
		while (iheader.hasMoreElements()) {
			String header = (String)iheader.nextElement();
			tmp.add(header);
		}
		return Collections.enumeration(tmp);
	}

	/**
	 * Returns the value of the specified request header
	 * as an <code>int</code>. If the request does not have a header
	 * of the specified name, this method returns -1. If the
	 * header cannot be converted to an integer, this method
	 * throws a <code>NumberFormatException</code>.
	 * <p/>
	 * <p>The header name is case insensitive.
	 *
	 * @param name a <code>String</code> specifying the name
	 *             of a request header
	 * @return an integer expressing the value
	 *         of the request header or -1
	 *         if the request doesn't have a
	 *         header of this name
	 * @throws NumberFormatException If the
	 *                               header value can't be converted
	 *                               to an <code>int</code>
	 */
	public int getIntHeader(String name) {
		int value = -1;
		String header = getHeader(name);
		if (header != null) {
			// A non-numeric value throws NumberFormatException to the caller.
			value = Integer.parseInt(header);
		}
		return value;
	}

	/**
	 * Returns an array containing all of the <code>Cookie</code>
	 * objects found in the Cookie headers of the message.
	 * The result is cached; it is empty if no cookies were sent.
	 *
	 * @return an array of all the <code>Cookies</code>
	 *         included with this request
	 */
	public Cookie[] getCookies() {
		// Parsed once and cached for the life of the wrapper. The result is an empty array, never
		// null, when no cookies were sent.
		if (cookies != null) {
			return cookies;
		}
		List<Cookie> cookies = new LinkedList<Cookie>();
		Iterator<?> icookie;
		for (Map.Entry<String, List<String>> entry : requestMessage.getMimeHeaders().entrySet()) {
			String name = entry.getKey();
			List<String> headers = entry.getValue();
			// The header name is matched case-insensitively. A malformed Cookie header is logged
			// and skipped, and the remaining headers are still parsed.
			if ("Cookie".equalsIgnoreCase(name)) {
				for (String header : headers) {
					try {
						icookie = CookieParser.parseCookies(header);
						while (icookie.hasNext()) {
							Cookie cookie = (Cookie)icookie.next();
							cookies.add(cookie);
						}
					}
					catch (MalformedCookieHeaderException ex) {
						debug.out(ex);
						continue;
					}
				}
			}
		}
		this.cookies = cookies.toArray(new Cookie[cookies.size()]);
		return this.cookies;
	}

	/**
	 * Returns the MIME type of the body of the request. A multipart
	 * content type of the wrapped request is returned as is; otherwise
	 * the Content-Type header of the message is used.
	 *
	 * @return a <code>String</code> containing the name
	 *         of the MIME type of
	 *         the request, or null if
	 *         the type is not known
	 */
	public String getContentType() {
		String contentType = super.getContentType();
		if (contentType != null) {
			ContentType contentTypeParsed = null;
			try {
				contentTypeParsed = new ContentType(contentType);
			}
			catch (ParseException e) {
				debug.out(e);
			}
			// Only a multipart type of the wrapped request is passed through. Any other type, or
			// one that fails to parse, is replaced by the message's Content-Type.
			if (contentTypeParsed != null && contentTypeParsed.match("multipart/*")) {
				return contentType;
			}
		}
		return getHeaderInternal("Content-Type");
	}

	/**
	 * Returns the character encoding of this Request,
	 * taken from the charset of the Content-Type header;
	 * if this cannot be determined, return <code>null</code>.
	 *
	 * @return String representing the character encoding of the request
	 */
	public String getCharacterEncoding() {
		// Only a non-null encoding is effectively cached. A null result is worked out again on
		// every call.
		if (characterEncoding != null) {
			return characterEncoding;
		}
		String header = getHeader("Content-Type");
		if (header == null) {
			characterEncoding = getDefaultCharacterEncoding();
			return characterEncoding;
		}
		ContentType contentType = null;
		try {
			contentType = new ContentType(header);
		}
		catch (ParseException e) {
			debug.out(e);
		}
		if (contentType == null) {
			characterEncoding = getDefaultCharacterEncoding();
			return characterEncoding;
		}
		String charset = contentType.getParameter("charset");
		if (charset != null) {
			// Surrounding whitespace is removed, so a charset of " UTF-8 " becomes "UTF-8".
			characterEncoding = charset.trim();
		} else {
			characterEncoding = getDefaultCharacterEncoding();
		}
		return characterEncoding;
	}

	/**
	 * Returns the current session associated with this request,
	 * or if the request does not have a session, creates one.
	 */
	public HttpSession getSession() {
		return getSession(true);
	}

	/**
	 * Returns the current <code>HttpSession</code>
	 * associated with this request or, if there is no
	 * current session and <code>create</code> is true, returns
	 * a new session.
	 * <p/>
	 * <p>If <code>create</code> is <code>false</code>
	 * and the request has no valid <code>HttpSession</code>,
	 * this method returns <code>null</code>.
	 *
	 * @param create <code>true</code> to create a new session for this request if necessary;
	 *               <code>false</code> to return null if there's no current session
	 * @return the <code>HttpSession</code> associated
	 *         with this request or <code>null</code> if
	 *         <code>create</code> is <code>false</code>
	 *         and the request has no valid session
	 * @see #getSession()
	 */
	public HttpSession getSession(boolean create) {
		HttpSession currentSession = null;
		//the looked up session is cached in a member var
		if (ProducerConfig.getInstance(servletContext).isIsolateSessionCookiesForLocalConsumer()) {
			ServletRequestImpl origRequest = ServletRequestImpl.getOriginalRequest(this);
			ServletResponseImpl origResponse = ServletResponseImpl.getOriginalResponse(httpResponse);
			//we only want sessions for the same context the producer is running in
			if (origRequest != null && producerContextPath.equals(origRequest.getContextPath())) {
				// Order matters. A valid cached session is reused first. A session is created only
				// when no session cookie came in or the cached session was invalidated. With an
				// incoming cookie the session is otherwise looked up but never created, even when
				// create is true.
				if (cachedSession != null && ((SessionInternal)cachedSession).isValid()) {
					currentSession = cachedSession;
				} else if (create && (initCookieValue == null || cachedSession != null)) {
					//want to create a session here if needed.
					currentSession = ((WebAppServletContext)servletContext).getSessionContext()
							.getNewSession(null, origRequest, origResponse);
					//set the flag signaling that there is a new session
					setNewSessionCookieValue(currentSession);
					// Caching keeps later calls on the same session and records the new cookie
					// value only once.
					cachedSession = currentSession;
				} else if (initCookieValue != null) {
					//just want to retrieve but not create here.
					currentSession = ((WebAppServletContext)servletContext).getSessionContext()
							.getSessionInternal(initCookieValue, origRequest, origResponse);
					// If the lookup finds nothing, the cache stays null and the next call looks up
					// again.
					cachedSession = currentSession;
				}
				//never hand out an invalidated session
				if (currentSession != null && !((SessionInternal)currentSession).isValid()) {
					currentSession = null;
				}
			} else {
				currentSession = super.getSession(create);
			}
		} else {
			currentSession = super.getSession(create);
		}
		return currentSession;
	}

	/**
	 * Checks whether the requested session ID is still valid
	 *
	 * @return <code>true</code> if this
	 *         request has an id for a valid session
	 *         in the current session context;
	 *         otherwise, <code>false</code>
	 */
	public boolean isRequestedSessionIdValid() {
		HttpSession session = getSession(false);
		return session != null && ((SessionInternal)session).isValid();
	}

	/**
	 * Checks whether the requested session ID
	 * came in as a cookie
	 *
	 * @return <code>true</code> if there is a current session;
	 *         otherwise, <code>false</code>
	 */
	public boolean isRequestedSessionIdFromCookie() {
		HttpSession session = getSession(false);
		// Any current session counts as coming from a cookie, because URL session ids are never
		// reported.
		return session != null;
	}

	/**
	 * Checks whether the requested session ID
	 * came in as part of the request URL
	 *
	 * @return always <code>false</code>
	 */
	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	/**
	 * @deprecated use isRequestedSessionIdFromURL instead.
	 */
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	private void setNewSessionCookieValue(HttpSession session) {
		if (session != null) {
			// The internal id, without server info, is what the endpoint later sends as the
			// session cookie value.
			newSessionCookieValue = ((SessionInternal)session).getInternalId();
		}
	}

	String getNewSessionCookieValue() {
		return newSessionCookieValue;
	}

	/**
	 * @return the default character encoding, always <code>null</code>
	 */
	private String getDefaultCharacterEncoding() {
		return null;
	}
}
