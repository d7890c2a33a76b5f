// Stand-in for the page-flow library's scoped response (unserved library, small working replacement).
package org.apache.beehive.netui.pageflow.scoping.internal;

import org.apache.beehive.netui.pageflow.scoping.ScopedResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response given to scoped content. While capturing it keeps the output, headers, cookies,
 * redirect and error instead of sending them; otherwise it passes everything on.
 */
public class ScopedResponseImpl extends HttpServletResponseWrapper implements ScopedResponse
{
    private boolean capturing;
    private final Map<String, List<Object>> headers = new LinkedHashMap<String, List<Object>>();
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private String redirectURI;
    private String error;
    private PrintWriter writer;
    private ServletOutputStream stream;

    public ScopedResponseImpl(HttpServletResponse response, boolean capturing)
    {
        super(response);
        this.capturing = capturing;
    }

    public void setCapturing(boolean capturing)
    {
        this.capturing = capturing;
    }

    public boolean isRedirect()
    {
        return redirectURI != null;
    }

    public String getRedirectURI()
    {
        return redirectURI;
    }

    public Map<String, List<Object>> getHeaders()
    {
        return headers;
    }

    /** The error status and message sent while capturing, or null. */
    public String getError()
    {
        return error;
    }

    /** The output written while capturing. */
    public byte[] getCapturedOutput()
    {
        if (writer != null)
            writer.flush();
        return buffer.toByteArray();
    }

    private void header(String name, Object value, boolean replace)
    {
        List<Object> values = headers.get(name);
        if (values == null || replace)
            headers.put(name, values = new ArrayList<Object>());
        values.add(value);
    }

    public void sendRedirect(String location) throws IOException
    {
        if (capturing) redirectURI = location; else super.sendRedirect(location);
    }

    public void sendError(int status, String message) throws IOException
    {
        if (capturing) error = status + " " + message; else super.sendError(status, message);
    }

    public void sendError(int status) throws IOException
    {
        sendError(status, "");
    }

    public void setHeader(String name, String value)
    {
        if (capturing) header(name, value, true); else super.setHeader(name, value);
    }

    public void addHeader(String name, String value)
    {
        if (capturing) header(name, value, false); else super.addHeader(name, value);
    }

    public void setIntHeader(String name, int value)
    {
        if (capturing) header(name, Integer.valueOf(value), true); else super.setIntHeader(name, value);
    }

    public void addIntHeader(String name, int value)
    {
        if (capturing) header(name, Integer.valueOf(value), false); else super.addIntHeader(name, value);
    }

    public void setDateHeader(String name, long value)
    {
        if (capturing) header(name, new Date(value), true); else super.setDateHeader(name, value);
    }

    public void addDateHeader(String name, long value)
    {
        if (capturing) header(name, new Date(value), false); else super.addDateHeader(name, value);
    }

    public void addCookie(Cookie cookie)
    {
        if (capturing) header("Set-Cookie", cookie, false); else super.addCookie(cookie);
    }

    public boolean containsHeader(String name)
    {
        return capturing ? headers.containsKey(name) : super.containsHeader(name);
    }

    public ServletOutputStream getOutputStream() throws IOException
    {
        if (!capturing)
            return super.getOutputStream();
        if (stream == null)
            stream = new ServletOutputStream()
            {
                public void write(int b)
                {
                    buffer.write(b);
                }
            };
        return stream;
    }

    public PrintWriter getWriter() throws IOException
    {
        if (!capturing)
            return super.getWriter();
        if (writer == null)
        {
            String enc = getCharacterEncoding();
            writer = new PrintWriter(new OutputStreamWriter(buffer, enc == null ? "ISO-8859-1" : enc));
        }
        return writer;
    }

    public void flushBuffer() throws IOException
    {
        if (capturing) { if (writer != null) writer.flush(); } else super.flushBuffer();
    }

    public void resetBuffer()
    {
        if (capturing) buffer.reset(); else super.resetBuffer();
    }

    public void reset()
    {
        if (capturing) { buffer.reset(); headers.clear(); } else super.reset();
    }

    public boolean isCommitted()
    {
        return !capturing && super.isCommitted();
    }
}
