/*
 * Wraps a mocked response whose output stream writes into sent, and checks the three write modes.
 * STOP keeps output in a buffer, readable through getStringData and getRawData. PASS writes
 * through to the wrapped response. LOCK refuses a writer. It also checks that reset and
 * resetBuffer drop buffered writer text, that a charset change moves PASS to STOP, and that types
 * and charsets outside the consumer's lists are rejected.
 */
package com.bea.wsrp.producer.container;

import static com.bea.wsrp.producer.container.Mocks.mock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/** STOP buffers, PASS writes through, LOCK refuses; content types and charsets must be among the consumer's. */
public class ServletResponseImplTest
{
    /**
     * Collects only the bytes that reached the wrapped response.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    private final HttpServletResponse real = mock(HttpServletResponse.class, "getOutputStream", new ServletOutputStream()
    {
        public void write(int b)
        {
            sent.write(b);
        }
    });

    private ServletResponseImpl response(ServletResponseImpl.WriteMode mode, String charset) throws Exception
    {
        // The charset list is the consumer's accepted charsets; the only offered mime type is
        // text/html.
        return new ServletResponseImpl(real, mode, List.of(charset), List.of("text/html"), false);
    }

    @Test
    public void stopBuffersAndPassWritesThrough() throws Exception
    {
        ServletResponseImpl stop = response(ServletResponseImpl.WriteMode.STOP, "UTF-8");
        stop.getWriter().print("h\u00e9");
        assertEquals("h\u00e9", stop.getStringData("UTF-8"));
        assertEquals(3, stop.getRawData().length);
        assertEquals(0, sent.size());

        ServletResponseImpl pass = response(ServletResponseImpl.WriteMode.PASS, "UTF-8");
        pass.getOutputStream().write('x');
        // After the flush the byte is in sent, and getStringData is null because nothing was
        // buffered.
        pass.flushBuffer();
        assertEquals("x", sent.toString());
        assertNull(pass.getStringData("UTF-8"));
    }

    @Test
    public void resetsDropPendingWriterText() throws Exception
    {
        ServletResponseImpl stop = response(ServletResponseImpl.WriteMode.STOP, "UTF-8");
        stop.getWriter().print("a");
        // reset and resetBuffer both drop unflushed writer text, and getWriter keeps working
        // afterwards, so only "c" remains.
        stop.reset();
        stop.getWriter().print("b");
        stop.resetBuffer();
        stop.getWriter().print("c");
        assertEquals("c", stop.getStringData("UTF-8"));
    }

    @Test
    public void passSwitchesToStopWhenTheCharsetChanges() throws Exception
    {
        ServletResponseImpl pass = response(ServletResponseImpl.WriteMode.PASS, "UTF-8");
        pass.setCharacterEncoding("ISO-8859-1");
        assertEquals(ServletResponseImpl.WriteMode.STOP, pass.getWriteMode());
        assertEquals("ISO-8859-1", pass.getCharacterEncoding());
    }

    @Test
    public void lockRefusesAndOnlyOfferedTypesAndCharsetsPass() throws Exception
    {
        assertThrows(IllegalStateException.class, () -> response(ServletResponseImpl.WriteMode.LOCK, "UTF-8").getWriter());
        ServletResponseImpl stop = response(ServletResponseImpl.WriteMode.STOP, "UTF-8");
        // The type and charset match case-insensitively, and the stored type has no charset
        // parameter.
        stop.setContentType("TEXT/HTML; charset=utf-8");
        assertEquals("text/html", stop.getResponseContentType().toLowerCase());
        // text/xml is not offered, and Shift_JIS is not in the list, so both throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> stop.setContentType("text/xml"));
        assertThrows(IllegalArgumentException.class, () -> stop.setContentType("text/html; charset=Shift_JIS"));
        // "*" in the charset list accepts any charset; passing means no exception.
        response(ServletResponseImpl.WriteMode.STOP, "*").setCharacterEncoding("Shift_JIS");
    }
}
