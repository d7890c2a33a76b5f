// Stand-in for the application server's cookie header parser (host code, not part of this project).
package weblogic.servlet.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;

/**
 * Parses Cookie request headers (RFC 2109 and Netscape style) and formats Set-Cookie values.
 */
public final class CookieParser
{
    /**
     * The cookies of a Cookie header, in order. $Version applies to the cookies after it, $Path and
     * $Domain to the cookie before them; quoted values are unquoted.
     */
    public static Iterator<Cookie> parseCookies(String header) throws MalformedCookieHeaderException
    {
        List<Cookie> cookies = new ArrayList<Cookie>();
        int version = 0;
        Cookie last = null;
        for (String part : split(header))
        {
            int eq = part.indexOf('=');
            String name = (eq < 0 ? part : part.substring(0, eq)).trim();
            String value = eq < 0 ? "" : unquote(part.substring(eq + 1).trim());
            if (name.length() == 0)
            {
                throw new MalformedCookieHeaderException("Cookie without a name in: " + header);
            }
            try
            {
                if ("$Version".equalsIgnoreCase(name))
                {
                    version = Integer.parseInt(value);
                }
                else if ("$Path".equalsIgnoreCase(name) && last != null)
                {
                    last.setPath(value);
                }
                else if ("$Domain".equalsIgnoreCase(name) && last != null)
                {
                    last.setDomain(value);
                }
                else if (name.charAt(0) != '$')
                {
                    last = new Cookie(name, value);
                    last.setVersion(version);
                    cookies.add(last);
                }
            }
            catch (IllegalArgumentException e)
            {
                throw new MalformedCookieHeaderException(e.getMessage() + " in: " + header);
            }
        }
        return cookies.iterator();
    }

    /** The Set-Cookie header value for a cookie. */
    public static String formatCookie(Cookie cookie)
    {
        StringBuilder sb = new StringBuilder(cookie.getName()).append('=');
        sb.append(cookie.getValue() == null ? "" : cookie.getValue());
        if (cookie.getVersion() > 0)
        {
            sb.append("; Version=").append(cookie.getVersion());
        }
        if (cookie.getComment() != null)
        {
            sb.append("; Comment=").append(cookie.getComment());
        }
        if (cookie.getDomain() != null)
        {
            sb.append("; Domain=").append(cookie.getDomain());
        }
        if (cookie.getMaxAge() >= 0)
        {
            sb.append("; Max-Age=").append(cookie.getMaxAge());
        }
        if (cookie.getPath() != null)
        {
            sb.append("; Path=").append(cookie.getPath());
        }
        if (cookie.getSecure())
        {
            sb.append("; Secure");
        }
        return sb.toString();
    }

    /** Splits at ';' and ',' outside double quotes, dropping blank parts. */
    private static List<String> split(String header)
    {
        List<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= header.length(); i++)
        {
            char c = i < header.length() ? header.charAt(i) : ';';
            if (c == '"')
            {
                quoted = !quoted;
            }
            else if ((c == ';' || c == ',') && (!quoted || i == header.length()))
            {
                String part = header.substring(start, i).trim();
                if (part.length() > 0)
                {
                    parts.add(part);
                }
                start = i + 1;
            }
        }
        return parts;
    }

    private static String unquote(String value)
    {
        return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1) : value;
    }
}
