/*
 * Wraps an HttpServletRequest and answers from its own state for headers, parameters, body,
 * locales, security flag, session id, auth type and method, which protected or package setters
 * fill in. Header and parameter reads combine the supplied values with the wrapped request's:
 * supplied headers replace wrapped ones of the same lowercased name, while parameters are merged
 * so that supplied values come before wrapped ones. The path getters prefer the servlet include
 * attributes of the wrapped request. In local proxy mode, Content-Type may come from the wrapped
 * request when it is multipart, and the five include attributes are held in this wrapper instead
 * of the wrapped request. setHeaders must run before any header read or setContentType, and
 * setParameters must run before any parameter read, because both maps start null.
 */
package com.bea.wsrp.producer.container;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ServletRequestImpl extends HttpServletRequestWrapper
{

    /**
     * Supplies the localized messages for the IllegalStateException thrown when the body is read
     * both as a stream and as a reader.
     */
    private static final ProducerExceptionTextFormatter formatter = new ProducerExceptionTextFormatter();

    private static final String POST_STRING = "POST";
    private static final String HTTP_PROTOCOL_STRING = "HTTP";
    private static final String HTTPS_PROTOCOL_STRING = "HTTPS";

    /**
     * Values are expected to be String[], since getMergedParams and getParameterValues cast them;
     * kept by reference from setParameters.
     */
    private Map parameters = null;
    /**
     * A single reused instance that every parameter getter returns or wraps; LinkedHashMap keeps
     * supplied names first, then wrapped-request names not already present.
     */
    private Map mergedParams = new LinkedHashMap();
    /**
     * Starts true so that the first getMergedParams call copies the supplied parameters into the
     * cache.
     */
    private boolean parametersModified = true;

    /**
     * Keys are lowercased header names; each value is a String, String[] or List of Strings.
     */
    private Map headers = null;

    private ServletInputStream servletInputStream;
    private BufferedReader bufferedReader;

    /**
     * These two flags let only one of getInputStream and getReader be used on a request.
     */
    private boolean usingServletInputStream;
    private boolean usingBufferedReader;

    /**
     * When set, every getInputStream or getReader call fails with an IOException whose cause is
     * this exception.
     */
    private IOException inputStreamException;

    private String requestedSessionId;

    private String authType;

    private boolean isSecure = false;

    /**
     * Never empty: the constructor seeds one locale and setLocales ignores empty lists, so
     * getLocale's get(0) always finds an element.
     */
    private List<Locale> locales;

    private String requestVerb;

    /**
     * Created on the first non-null setAttribute of a reserved name in local proxy mode; null
     * until then.
     */
    private Map<String, Object> reservedAttributeValues;

    private static final String INCLUDE_REQUEST_URI = "javax.servlet.include.request_uri";
    private static final String INCLUDE_CONTEXT_PATH = "javax.servlet.include.context_path";
    private static final String INCLUDE_SERVLET_PATH = "javax.servlet.include.servlet_path";
    private static final String INCLUDE_PATH_INFO = "javax.servlet.include.path_info";
    private static final String INCLUDE_QUERY_STRING = "javax.servlet.include.query_string";

    // If true the request is handled locally
    private boolean localProxy = false;

    /**
     * The five include attribute names; in local proxy mode getAttribute and setAttribute handle
     * them in this wrapper.
     */
    private static final Set<String> RESERVED_ATTRIBUTE_NAMES = new HashSet<String>();
    static
    {
        RESERVED_ATTRIBUTE_NAMES.add(INCLUDE_REQUEST_URI);
        RESERVED_ATTRIBUTE_NAMES.add(INCLUDE_CONTEXT_PATH);
        RESERVED_ATTRIBUTE_NAMES.add(INCLUDE_SERVLET_PATH);
        RESERVED_ATTRIBUTE_NAMES.add(INCLUDE_PATH_INFO);
        RESERVED_ATTRIBUTE_NAMES.add(INCLUDE_QUERY_STRING);
    }

    /**
     * Wraps the given request.
     *
     * @param servletRequest  request that should be wrapped
     * @param localProxy true if this wrapping should work for local consumer http servlet
     */
    protected ServletRequestImpl(HttpServletRequest servletRequest, boolean localProxy)
    {
        super(servletRequest);
        locales = new ArrayList<Locale>(1);
        // Seeds the JVM default locale so getLocale works before setLocales is called.
        locales.add(Locale.getDefault());
        this.localProxy = localProxy;
        // set the POST string as the default
        this.requestVerb = POST_STRING;
    }

    protected void setAuthType(String authType)
    {
        this.authType = authType;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getAuthType()
     */
    public String getAuthType()
    {
        return this.authType;
    }

    /**
     * Merge headers from consumer and from the real http servlet that is hosting producer
     *
     * @see javax.servlet.http.HttpServletRequest#getHeader(java.lang.String)
     */
    public String getHeader(String name)
    {
        // In local proxy mode Content-Type goes through getContentType, so a multipart type of the
        // wrapped request is returned; a null result falls back to the stored header.
        if( localProxy && "Content-Type".equalsIgnoreCase(name))
        {
            String header = getContentType();
            if( header != null)
            {
                return header;
            }
        }
        return getHeaderInternal(name);
    }

    private String getHeaderInternal(String name)
    {
        // Lowercasing matches the keys written by setHeaders and setContentType, so lookups ignore
        // case.
        Object headerValue = headers.get(name.toLowerCase());
        String returnString = null;
        if (headerValue != null)
        {
            // header values are stored as String, String[] or List; the first value is returned
            if (headerValue instanceof String)
            {
                returnString = headerValue.toString();
            }
            else
            {
                if (headerValue instanceof String[])
                {
                    // An empty array or list yields null, the same as a missing header.
                    if (((String[])headerValue).length > 0)
                    {
                        returnString = ((String[])headerValue)[0];
                    }
                }
                else
                {
                    if (headerValue instanceof List)
                    {
                        if (((List)headerValue).size() > 0)
                        {
                            returnString = (String)((List)headerValue).get(0);
                        }
                    }
                }
            }
        }
        return returnString;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getHeaderNames()
     */
    public Enumeration getHeaderNames()
    {
        // Returns the lowercased keys, so names do not keep the case they arrived with.
        return Collections.enumeration(headers.keySet());
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getHeaders(java.lang.String)
     */
    public Enumeration getHeaders(String name)
    {
        // Same local proxy override as getHeader; the enumeration holds zero or one value.
        if( localProxy && "Content-Type".equalsIgnoreCase(name))
        {
            Vector<String> headers = new Vector<String>();
            if (getContentType() != null)
            {
                headers.add(getContentType());
            }
            return headers.elements();
        }

        if (this.headers.containsKey(name.toLowerCase()))
        {
            Object value = this.headers.get(name.toLowerCase());
            List values = new ArrayList();

            if (value instanceof List)
            {
                // A stored List is enumerated directly rather than copied.
                values = (List)value;
            }
            else
            {
                if (value instanceof String)
                {
                    values.add(value);
                }
                else
                {
                    if (value instanceof String[])
                    {
                        String[] arr = (String[])value;
                        for (int i = 0; i < arr.length; i++)
                        {
                            values.add(arr[i]);
                        }
                    }
                }
            }

            return Collections.enumeration(values);
        }
        else
        {
            // A missing header gives an empty enumeration, not null.
            return Collections.enumeration(Collections.EMPTY_LIST);
        }
    }
    /**
     * @see javax.servlet.http.HttpServletRequest#getIntHeader(java.lang.String)
     */
    public int getIntHeader(String name) {
        // Returns -1 for a missing header; a non-numeric value lets Integer.parseInt's
        // NumberFormatException propagate.
        if (getHeader(name) == null) {
            return -1;
        } else {
            return Integer.parseInt(getHeader(name));
        }
    }
    /**
     * @see javax.servlet.http.HttpServletRequest#getDateHeader(java.lang.String)
     */
    public long getDateHeader(String name) {
        if (getHeader(name) == null) {
            return -1;
        } else {
            try {
                // The header is read as milliseconds since the epoch, so "1000" returns 1000; any
                // failure, such as "abc", is rethrown as IllegalArgumentException.
                Long value = new Long(getHeader(name));
                Date date = new Date(value.longValue());
                return date.getTime();
            } catch (Throwable t) {
                throw new IllegalArgumentException(t.getMessage(), t);
            }
        }
    }

    /**
     * Replaces the POST default set in the constructor.
     */
    void setRequestVerb(String requestVerb)
    {
        this.requestVerb = requestVerb;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getMethod()
     */
    public String getMethod()
    {
        return this.requestVerb;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getPathTranslated()
     */
    public String getPathTranslated()
    {
        return null;
    }

    protected void setRequestedSessionId(String requestedSessionId)
    {
        this.requestedSessionId = requestedSessionId;
    }

    /**
     * @see javax.servlet.ServletRequest#getRequestedSessionId()
     */
    public String getRequestedSessionId()
    {
        return this.requestedSessionId;
    }

    /**
     * @see javax.servlet.ServletRequest#getContentLength()
     */
    public int getContentLength()
    {
        // Yields -1 for a missing or non-integer header; "512" gives 512 and "abc" gives -1.
        int length = -1;

        String str = getHeader("Content-Length");
        if (str != null) {
            try {
                length = Integer.parseInt(str);
            } catch (NumberFormatException nfe) {
                length = -1;
            }
        }
        return length;
    }
    /**
     * @see javax.servlet.ServletRequest#getContentType()
     */
    public String getContentType()
    {
        if( localProxy)
        {
            String contentType = super.getContentType();
            if(contentType != null)
            {
                ContentType contentTypeParsed = null;
                try
                {
                    contentTypeParsed = new ContentType(contentType);
                }
                catch (ParseException ignored)
                {
                    // A parse failure is only logged and leaves contentTypeParsed null.
                    debug.out(ignored);
                }

                if( contentTypeParsed != null && contentTypeParsed.match("multipart/*"))
                {
                    return contentType;
                }
            }
        }
        return getHeaderInternal("Content-Type");
    }

    /**
     * @see javax.servlet.ServletRequest#getLocale()
     */
    public Locale getLocale()
    {
        return locales.get(0);
    }

    /**
     * @see javax.servlet.ServletRequest#getLocales()
     */
    public Enumeration getLocales()
    {
        return Collections.enumeration(locales);
    }

    /**
     * @see javax.servlet.ServletRequest#getParameter(java.lang.String)
     */
    public String getParameter(String name)
    {
        String[] values = getParameterValues(name);
        if ((values == null) || (values.length == 0))
        {
            return null;
        }
        else
        {
            return values[0];
        }
    }

    /**
     * @see javax.servlet.ServletRequest#getParameterMap()
     */
    public Map getParameterMap()
    {
        // The unmodifiable view wraps the shared cache, so it shows the results of later merges.
        return Collections.unmodifiableMap(getMergedParams());
    }

    /**
     * @see javax.servlet.ServletRequest#getParameterNames()
     */
    public Enumeration getParameterNames()
    {
        return Collections.enumeration(getMergedParams().keySet());
    }

    /**
     * @see javax.servlet.ServletRequest#getParameterValues(java.lang.String)
     */
    public String[] getParameterValues(String name)
    {
        // Null when the name is in neither source.
        return (String[])getMergedParams().get(name);
    }

    private Map getMergedParams()
    {
        // An optional Set stored under "_CONSUMER_PARAMS_" names wrapped-request parameters to
        // leave out of the merge.
        Set excluded = (Set)getAttribute("_CONSUMER_PARAMS_");

        if (parametersModified) {
            // rebuild the base map only when the parameters have changed
            mergedParams.clear();
            mergedParams.putAll(parameters);
            parametersModified = false;
        }

        // Runs on every call, combining each wrapped parameter with the supplied one; with
        // supplied {a:[1]} and wrapped {a:[2], b:[3]} the result is a:[1,2] and b:[3]. Because
        // current is read from parameters, not from the cache, repeated calls overwrite each entry
        // instead of appending duplicates.
        for (Iterator iterator = super.getParameterMap().keySet().iterator(); iterator.hasNext();)
        {
            String name = (String)iterator.next();
            if (excluded!=null)
            {
                if (excluded.contains(name))
                {
                    continue;
                }
            }
            String[] values = super.getParameterValues(name);
            String[] current = (String[])parameters.get(name);
            if (current == null)
            {
                mergedParams.put(name, values);
            }
            else
            {
                // Supplied values come first, then the wrapped request's values.
                String[] newv = new String[current.length + values.length];
                int offset = 0;
                if (current.length > 0) {
	                System.arraycopy(current, 0, newv, offset, current.length);
	                offset += current.length;
                }
                if (values.length > 0) {
                	System.arraycopy(values, 0, newv, offset, values.length);
                	offset += values.length;
                }
                mergedParams.put(name, newv);
            }
        }

        return mergedParams;
    }

    /**
     * @see javax.servlet.ServletRequest#getProtocol()
     */
    public String getProtocol()
    {
        // Returns only the scheme word, without a version, chosen by the secure flag.
        if (isSecure())
        {
            return HTTPS_PROTOCOL_STRING;
        }
        return HTTP_PROTOCOL_STRING;
    }

    /**
     * @see javax.servlet.ServletRequest#getInputStream()
     */
    public ServletInputStream getInputStream() throws IOException
    {
        // A stored body failure takes priority over the stream/reader check.
        checkInputStreamException();
        if (usingBufferedReader)
        {
            // Once a reader has been handed out the stream is refused.
            throw new IllegalStateException(formatter.canNotGetInputStreamAfterGettingReader());
        }
        this.usingServletInputStream = true;
        return this.servletInputStream;
    }

    /**
     * @see javax.servlet.ServletRequest#getReader()
     */
    public BufferedReader getReader() throws IOException {
        checkInputStreamException();
        if (usingServletInputStream) {
            // Once the stream has been handed out a reader is refused.
            throw new IllegalStateException(formatter.canNotGetReaderAfterGettingInputStream());
        } else {
            if (this.bufferedReader == null) {
                // The reader is built once from the wrapped request's character encoding
                // (ISO-8859-1 when it has none) and returned again on later calls;
                // setCharacterEncoding on this wrapper has no effect on it.
                InputStreamReader inputStreamReader = new InputStreamReader(this.servletInputStream,
                    super.getCharacterEncoding() == null ? "ISO-8859-1" : super.getCharacterEncoding());
                this.bufferedReader = new BufferedReader(inputStreamReader);
                this.usingBufferedReader = true;
            }
            return this.bufferedReader;
        }
    }
    /**
     * @see javax.servlet.ServletRequest#getRemoteAddr()
     */
    public String getRemoteAddr() {
        // not provided by this wrapper
        return null;
    }
    /**
     * @see javax.servlet.ServletRequest#getRemoteHost()
     */
    public String getRemoteHost() {
        // not provided by this wrapper
        return null;
    }
    /**
     * @see javax.servlet.ServletRequest#getRequestDispatcher(java.lang.String)
     */
    public RequestDispatcher getRequestDispatcher(String path)
    {
        // Delegates to the wrapped request unchanged.
        return (super.getRequestDispatcher(path));
    }
    /**
     * @see javax.servlet.ServletRequest#isSecure()
     */
    public boolean isSecure()
    {
        return this.isSecure;
    }


    @Override
    public String getRequestURI()
    {
        // Reads the include attribute from the wrapped request directly, bypassing this class's
        // getAttribute, so values held locally in local proxy mode are not used here.
        String requestUri = (String) super.getAttribute(INCLUDE_REQUEST_URI);
        requestUri = requestUri == null ? super.getRequestURI() : requestUri;
        return requestUri;
    }

    @Override
    public String getContextPath()
    {
        String path = (String) super.getAttribute(INCLUDE_CONTEXT_PATH);
        path = path == null ? super.getContextPath() : path;
        return path;
    }

    @Override
    public String getServletPath()
    {
        String servletPath = (String) super.getAttribute(INCLUDE_SERVLET_PATH);
        servletPath = servletPath == null ? super.getServletPath() : servletPath;
        return servletPath;
    }

    @Override
    public String getPathInfo()
    {
        String pathInfo = (String) super.getAttribute(INCLUDE_PATH_INFO);
        pathInfo = pathInfo == null ? super.getPathInfo() : pathInfo;
        return pathInfo;
    }

    /**
     * Locally stored values of reserved attributes take precedence. If <code>localProxy</code> is true,
     * reserved attributes are not read from the wrapped request.
     */
    public Object getAttribute(String name)
    {
        // Locally held reserved values win over everything else.
        Object value = reservedAttributeValues == null ? null : reservedAttributeValues.get(name);
        if( value != null)
        {
            return value;
        }
        // In local proxy mode the wrapped request's values for reserved names are hidden.
        if(localProxy && RESERVED_ATTRIBUTE_NAMES.contains(name))
        {
            return null;
        }
        return super.getAttribute(name);
    }

    /**
     * Set attribute. If <code>localProxy</code> is true, reserved attributes are kept in this wrapper
     * and not passed to the wrapped request; a null value removes them.
     */
    public void setAttribute(String name, Object value)
    {
        if(localProxy && RESERVED_ATTRIBUTE_NAMES.contains(name))
        {
            if( value != null)
            {
                if( reservedAttributeValues == null)
                {
                    // Created lazily on the first reserved value to store.
                    reservedAttributeValues = new HashMap<String, Object>();
                }
                reservedAttributeValues.put(name, value);
            }
            else if( reservedAttributeValues != null)
            {
                reservedAttributeValues.remove(name);
            }
        }
        else
        {
            super.setAttribute(name, value);
        }
    }

    /**
     * Removes the attribute both from the locally stored reserved values and from the wrapped request.
     */
    public void removeAttribute(String name)
    {
        // Removes from both places whatever the mode.
        if( reservedAttributeValues != null)
        {
            reservedAttributeValues.remove(name);
        }
        super.removeAttribute(name);
    }

    /**
     * Skips reserved attribute names of the wrapped request that have no locally stored value.
     */
    public Enumeration getAttributeNames()
    {
        // Filters the wrapped request's names with one element of lookahead.
        final Enumeration orig = super.getAttributeNames();
        return new Enumeration()
            {
                // next holds the lookahead element and pending marks that it has not yet been
                // returned.
                private Object next;
                private boolean pending;

                // This call advances the underlying enumeration only when no element is pending,
                // so it must be called before each nextElement; a reserved name is skipped only
                // when some reserved value is stored locally and that name is not among them.
                public boolean hasMoreElements()
                {
                    if( pending)
                    {
                        return true;
                    }
                    boolean hasNext = orig.hasMoreElements();
                    if( hasNext)
                    {
                        next = orig.nextElement();
                        while( RESERVED_ATTRIBUTE_NAMES.contains(next) &&
                            reservedAttributeValues != null && !reservedAttributeValues.containsKey(next))
                        {
                            hasNext = orig.hasMoreElements();
                            if( hasNext)
                            {
                                next = orig.nextElement();
                            }
                            else
                            {
                                // Running out while skipping reserved names ends the enumeration
                                // with hasNext false.
                                break;
                            }
                        }
                    }
                    pending = hasNext;
                    return hasNext;
                }

                public Object nextElement()
                {
                    // Does not advance; it returns the element fetched by the last hasMoreElements
                    // and clears pending.
                    pending = false;
                    return next;
                }
            };
    }

    /**
     * Ignores the encoding; getReader decodes with the wrapped request's encoding instead.
     */
    public void setCharacterEncoding(String enc) { }

    protected void setParameters(Map parameters)
    {
        // The rebuild flag is set only when a previous map is replaced by one that is not equal by
        // Map.equals; the first call relies on the initial true.
        if( this.parameters != null && !this.parameters.equals(parameters))
        {
            this.parametersModified = true;
        }
        this.parameters = parameters;
    }

    protected void setContentType(String contentType)
    {
        // Stores a single String under the lowercased key, replacing any list there; setHeaders
        // must have run first.
        this.headers.put("content-type", contentType);
    }

    protected void setHeaders(Map headers)
    {
        // Builds a new map on each call, dropping earlier headers, including a value from
        // setContentType.
        this.headers = new HashMap(headers.size());

        // copy all headers of the wrapped request
        Enumeration names = super.getHeaderNames();
        while( names.hasMoreElements())
        {
            String name = (String) names.nextElement();
            List list = new ArrayList();
            Enumeration values = super.getHeaders(name);
            while( values.hasMoreElements())
            {
                list.add((String)values.nextElement());
            }
            // The wrapped request's headers are stored as Lists of all their values.
            this.headers.put(name.toLowerCase(), list);
        }

        // put the given headers over them
        for (Iterator iterator = headers.keySet().iterator(); iterator.hasNext();)
        {
            Object o = iterator.next();
            assert o instanceof String;
            String name = (String)o;
            // Supplied values are stored as given, replacing any wrapped header with the same
            // lowercased name; supplied names that differ only in case collapse into one entry,
            // the last one iterated winning.
            this.headers.put(name.toLowerCase(), headers.get(o));
        }
    }

    protected void setInputStream(ServletInputStream servletInputStream) {
        this.servletInputStream = servletInputStream;
    }

    protected void setInputStreamException(IOException inputStreamException) {
        this.inputStreamException = inputStreamException;
    }

    private void checkInputStreamException() throws IOException {
        if( null != this.inputStreamException) {
            // The thrown IOException has no message; its getCause returns the stored exception.
            throw new IOException() {
                public Throwable getCause() {
                    return ServletRequestImpl.this.inputStreamException;
                }
            };
        }
    }

    protected void setSecure(boolean isSecure)
    {
        this.isSecure = isSecure;
    }

    protected void setLocales(List<Locale> locales)
    {
        // The list is kept by reference, and an empty list leaves the current locales in place.
        if (locales.size() > 0)
        {
            this.locales = locales;
        }
        // no exception is thrown; an empty List simply leaves the current locales in place
    }


    /**
     * Logs the content type parse failures in getContentType.
     */
    private static final Debug debug = Debug.getInstance(ServletRequestImpl.class);

}
