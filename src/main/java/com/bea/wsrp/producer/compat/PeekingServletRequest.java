/*
 * Wraps a request so its body can be read once while peeking and again afterwards. The first
 * getInputStream or getReader during the peek reads the wrapped stream to its end into memory.
 * Every later call, before or after stopPeeking, returns a new stream over that copy, starting at
 * its first byte. If nothing was read before stopPeeking, the wrapped stream and reader are used
 * directly.
 */
package com.bea.wsrp.producer.compat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Lets the body of a request be read twice: the first reader (building the SOAP message to route
 * it) gets a copy read fully from the wrapped request; after stopPeeking, the servlet the request
 * is forwarded to reads the same bytes again from the start.
 */
public class PeekingServletRequest extends HttpServletRequestWrapper
{
    /**
     * Null until the body is first read during the peek; after that it holds the whole body.
     */
    private byte[] body;

    private boolean peeking = true;

    public PeekingServletRequest(HttpServletRequest request)
    {
        super(request);
    }

    /** Ends the peek: the next getInputStream or getReader starts again at the first byte. */
    public void stopPeeking()
    {
        peeking = false;
    }

    public ServletInputStream getInputStream() throws IOException
    {
        if (body == null)
        {
            // Not read yet: after the peek the wrapped stream is still unread, so use it as is.
            if (!peeking)
                return super.getInputStream();
            body = readAll(super.getInputStream());
        }
        // Each call gets its own read position, so two streams taken in turn both start at byte
        // zero.
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream()
        {
            public int read()
            {
                return in.read();
            }

            public int read(byte[] b, int off, int len)
            {
                return in.read(b, off, len);
            }

            public int available()
            {
                return in.available();
            }
        };
    }

    public BufferedReader getReader() throws IOException
    {
        // Same rule as getInputStream: the wrapped reader is used only when no copy exists and
        // peeking has stopped.
        if (body == null && !peeking)
            return super.getReader();
        String enc = getCharacterEncoding();
        // When the request declares no encoding, the copy is decoded as ISO-8859-1.
        return new BufferedReader(new InputStreamReader(getInputStream(), enc == null ? "ISO-8859-1" : enc));
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        // Starts with room for the bytes available now, and never less than 1024.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(in.available(), 1024));
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;)
        {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
