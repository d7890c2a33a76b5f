// Stand-in for the page-flow library's mutable URI (unserved library, small working replacement).
package org.apache.beehive.netui.core.urls;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A URI whose parts and query parameters can be changed. Parameters are kept in their encoded
 * form, in order; the query is written with {@code &amp;} or {@code &} as the {@link URIContext}
 * says. Opaque URIs (e.g. {@code mailto:}) keep their scheme-specific part as is.
 */
public class MutableURI
{
    private static final URIContext DEFAULT_CONTEXT = new URIContext();

    private String scheme;
    private String userInfo;
    private String host;
    private int port = -1;
    private String path;
    private String fragment;
    private String opaque;
    private String encoding = "UTF-8";
    private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();

    public MutableURI()
    {
    }

    /** Parses a URI; when not yet encoded, characters not allowed in a URI are escaped first. */
    public MutableURI(String uri, boolean encoded) throws URISyntaxException
    {
        setURI(uri, encoded);
    }

    /** The context used by {@link #toString()}: parameters joined with {@code &amp;}. */
    public static URIContext getDefaultContext()
    {
        return DEFAULT_CONTEXT;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public void setURI(String uri, boolean encoded) throws URISyntaxException
    {
        setURI(new URI((encoded ? uri : escape(uri)).replace("&amp;", "&")));
    }

    /** Takes every part (in raw, encoded form) from a URI. */
    public void setURI(URI uri)
    {
        scheme = uri.getScheme();
        fragment = uri.getRawFragment();
        parameters.clear();
        if (uri.isOpaque())
        {
            opaque = uri.getRawSchemeSpecificPart();
            userInfo = host = path = null;
            port = -1;
            return;
        }
        opaque = null;
        userInfo = uri.getRawUserInfo();
        host = uri.getHost();
        port = uri.getPort();
        path = uri.getRawPath();
        setQuery(uri.getRawQuery());
    }

    public String getScheme() { return scheme; }
    public String getHost() { return host; }
    public int getPort() { return port; }
    public String getPath() { return path; }
    public String getFragment() { return fragment; }
    public boolean isAbsolute() { return scheme != null; }

    /** Replaces all parameters by those of an encoded query string ({@code &} or {@code &amp;} separated). */
    public void setQuery(String query)
    {
        parameters.clear();
        if (query == null || query.length() == 0)
            return;
        for (String pair : query.replace("&amp;", "&").split("&"))
        {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            add(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? null : pair.substring(eq + 1));
        }
    }

    /** Adds a parameter value; names and values not yet encoded are encoded with this URI's encoding. */
    public void addParameter(String name, String value, boolean encoded)
    {
        if (!encoded)
        {
            name = encode(name);
            value = value == null ? null : encode(value);
        }
        add(name, value);
    }

    private void add(String name, String value)
    {
        List<String> values = parameters.get(name);
        if (values == null)
            parameters.put(name, values = new ArrayList<String>());
        values.add(value);
        opaque = null;
    }

    /** The first (encoded) value of a parameter, or null. */
    public String getParameter(String name)
    {
        List<String> values = parameters.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** A copy of the parameters: encoded names to their encoded values. */
    public Map<String, List<String>> getParameters()
    {
        Map<String, List<String>> copy = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> e : parameters.entrySet())
            copy.put(e.getKey(), new ArrayList<String>(e.getValue()));
        return copy;
    }

    /** The query string, or null when there are no parameters. */
    public String getQuery(URIContext context)
    {
        if (parameters.isEmpty())
            return null;
        String separator = context.useAmpEntity() ? "&amp;" : "&";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : parameters.entrySet())
        {
            for (String value : e.getValue())
            {
                if (sb.length() > 0)
                    sb.append(separator);
                sb.append(e.getKey());
                if (value != null)
                    sb.append('=').append(value);
            }
        }
        return sb.toString();
    }

    public String getURIString(URIContext context)
    {
        StringBuilder sb = new StringBuilder();
        if (scheme != null)
            sb.append(scheme).append(':');
        if (opaque != null)
            sb.append(opaque);
        else
        {
            if (host != null)
            {
                sb.append("//");
                if (userInfo != null)
                    sb.append(userInfo).append('@');
                sb.append(host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host);
                if (port != -1)
                    sb.append(':').append(port);
            }
            if (path != null)
                sb.append(path);
            String query = getQuery(context);
            if (query != null)
                sb.append('?').append(query);
        }
        if (fragment != null)
            sb.append('#').append(fragment);
        return sb.toString();
    }

    public String toString()
    {
        return getURIString(DEFAULT_CONTEXT);
    }

    private String encode(String s)
    {
        try
        {
            return URLEncoder.encode(s, encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /** Percent-encodes (UTF-8) characters that may not appear in a URI; reserved ones stay. */
    private static String escape(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(java.nio.charset.StandardCharsets.UTF_8))
        {
            int c = b & 0xff;
            if (c > 32 && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0)
                sb.append((char) c);
            else
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                  .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
        }
        return sb.toString();
    }
}
