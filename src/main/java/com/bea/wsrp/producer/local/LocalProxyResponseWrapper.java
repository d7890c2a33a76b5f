package com.bea.wsrp.producer.local;

import com.bea.wsrp.transport.soap.Message;

import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import weblogic.servlet.internal.CookieParser;
import weblogic.utils.string.SimpleCachingDateFormat;

/**
 * Headers and cookies set by the producer go into the response SOAP message, not the wrapped
 * servlet response. Methods not overridden here still reach the wrapped response.
 */
final class LocalProxyResponseWrapper extends HttpServletResponseWrapper {

	private final Message responseMessage;
	private SimpleCachingDateFormat dateHeaderFormat;
	private static TimeZone GMT;

	LocalProxyResponseWrapper(HttpServletResponse response , Message responseMessage) {
		super(response);
		this.responseMessage = responseMessage;
	}

	/**
	 * Sets a response header with the given name and
	 * value. If the header had already been set, the new value overwrites the
	 * previous one.  The <code>containsHeader</code> method can be
	 * used to test for the presence of a header before setting its
	 * value.
	 *
	 * @param name  the name of the header
	 * @param value the header value  If it contains octet string,
	 *              it should be encoded according to RFC 2047
	 * @see #containsHeader
	 */
	public void setHeader(String name, String value) {
		setHeaderInternal(name, value);
	}

	/**
	 * Adds a response header with the given name and value.
	 * This method allows response headers to have multiple values.
	 *
	 * @param name  the name of the header
	 * @param value the additional header value   If it contains
	 *              octet string, it should be encoded
	 *              according to RFC 2047
	 * @see #setHeader
	 */
	public void addHeader(String name, String value) {
		addHeaderInternal(name, value);
	}

	/**
	 * Sets a response header with the given name and
	 * date-value.  The date is specified in terms of
	 * milliseconds since the epoch.  If the header had already
	 * been set, the new value overwrites the previous one.  The
	 * <code>containsHeader</code> method can be used to test for the
	 * presence of a header before setting its value.
	 *
	 * @param name  the name of the header to set
	 * @param value the assigned timestamp of the header
	 * @see #addDateHeader
	 * @see #containsHeader
	 */
	public void setDateHeader(String name, long value) {
		// Formatted as an HTTP date in GMT with English names, for example "Sun, 06 Nov 1994
		// 08:49:37 GMT".
		setHeaderInternal(name, getDateHeaderFormat().getDate(value));
	}

	/**
	 * Adds a response header with the given name and
	 * date-value.  The date is specified in terms of
	 * milliseconds since the epoch.
	 * This method allows response headers to have multiple values.
	 *
	 * @param name  the name of the header to set
	 * @param value the additional timestamp of the header
	 * @see #addDateHeader
	 * @see #containsHeader
	 */
	public void addDateHeader(String name, long value) {
		addHeaderInternal(name, getDateHeaderFormat().getDate(value));
	}

	/**
	 * Sets a response header with the given name and
	 * integer value.  If the header had already
	 * been set, the new value overwrites the previous one.  The
	 * <code>containsHeader</code> method can be used to test for the
	 * presence of a header before setting its value.
	 *
	 * @param name  the name of the header
	 * @param value the assigned integer value of the header
	 * @see #containsHeader
	 * @see #addIntHeader
	 */
	public void setIntHeader(String name, int value) {
		setHeaderInternal(name, Integer.toString(value));
	}

	/**
	 * Adds a response header with the given name and
	 * integer value.
	 * This method allows response headers to have multiple values.
	 *
	 * @param name  the name of the header
	 * @param value the assigned integer value of the header
	 * @see #addIntHeader
	 * @see #containsHeader
	 * @see #setIntHeader
	 */
	public void addIntHeader(String name, int value) {
		addHeaderInternal(name, Integer.toString(value));
	}

	/**
	 * Adds the specified cookie to the response.  It can be
	 * called multiple times to set more than one cookie.
	 *
	 * @param cookie The cookie to return to
	 *               the client
	 */
	public void addCookie(Cookie cookie) {
		// Each cookie is added as a separate Set-Cookie value and never replaces an earlier one.
		addHeaderInternal("Set-Cookie", CookieParser.formatCookie(cookie));
	}


	private void setHeaderInternal(String name, String value) {
		responseMessage.setMimeHeader(name, value);
	}

	private void addHeaderInternal(String name, String value) {
		responseMessage.addMimeHeader(name, value);
	}

	private SimpleCachingDateFormat getDateHeaderFormat() {
		// The formatter is created lazily, one per wrapper, and reused for every date header of
		// this response.
		if (dateHeaderFormat == null) {
			dateHeaderFormat =
					new SimpleCachingDateFormat ("EEE, dd MMM yyyy HH:mm:ss zz", getGMT(), Locale.ENGLISH);
		}
		return dateHeaderFormat;
	}

	private static TimeZone getGMT() {
		// This static lazy setup has no synchronization, so it may run more than once. Every run
		// yields the same GMT zone.
		if (null == GMT) {
			GMT = TimeZone.getTimeZone("GMT");
		}
		return GMT;
	}

}
