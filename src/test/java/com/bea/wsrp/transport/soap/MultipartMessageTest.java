/*
 * Round-trips a SOAP message with one binary attachment. The message is written as
 * multipart/related into a proxy HttpServletResponse that records headers and captures the body.
 * It is then parsed back with the recorded Content-Type and written once more. The captured
 * Content-Type has to be passed on as a MIME header, because its boundary is what lets the reader
 * split the parts.
 */
package com.bea.wsrp.transport.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/** A multipart/related message with an attachment is written, read back and written again. */
public class MultipartMessageTest
{
    private static final String V1 = "urn:oasis:names:tc:wsrp:v1:types";

    @Test
    public void attachmentRoundTrip() throws Exception
    {
        Message out = MessageFactory.getInstance().createSoapMessage();
        out.getSoapPart().createBodyContent("getMarkupResponse", V1);
        // Adding a binary part is what makes the message MIME, as the next check confirms.
        out.createBinaryPart(new AttachmentWriter()
        {
            public void write(OutputStream os) throws IOException
            {
                os.write("<p>markup</p>".getBytes("UTF-8"));
            }
        });
        assertTrue(out.isMime());
        Map<String, String> headers = new HashMap<String, String>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        out.writeTo(response(headers, body));
        String contentType = headers.get("Content-Type");
        assertTrue(contentType, contentType.startsWith("multipart/related") && contentType.contains("boundary="));

        Map<String, List<String>> mime = new HashMap<String, List<String>>();
        // The reader gets the same Content-Type, including the boundary, that the writer set on
        // the response.
        mime.put("Content-Type", Arrays.asList(contentType));
        Message in = MessageFactory.getInstance().createSoapMessage(mime, new ByteArrayInputStream(body.toByteArray()));
        assertEquals("getMarkupResponse", in.getSoapPart().getBodyType().getLocalPart());
        assertTrue(in.hasMoreAttachments());
        BinaryPart part = in.getNextPart();
        // The writer gives the part a content ID beginning with markup=, and the header map keeps
        // that header under a lower-case name.
        assertTrue(part.getContentId().startsWith("markup="));
        assertTrue(part.getHeaders().containsKey("content-id"));
        assertEquals("<p>markup</p>", read(part.getInputStream()));

        ByteArrayOutputStream again = new ByteArrayOutputStream();
        // Writing the parsed message again must carry the attachment bytes through unchanged.
        in.writeTo(response(new HashMap<String, String>(), again));
        assertTrue(again.toString("UTF-8").contains("<p>markup</p>"));
    }

    private static String read(InputStream is) throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The stream is read one byte at a time until read returns -1, then decoded as UTF-8.
        for (int c; (c = is.read()) >= 0;)
            os.write(c);
        return os.toString("UTF-8");
    }

    /** A response recording headers and content type, writing its body to the stream. */
    static HttpServletResponse response(final Map<String, String> headers, final OutputStream body)
    {
        final ServletOutputStream os = new ServletOutputStream()
        {
            public void write(int b) throws IOException
            {
                body.write(b);
            }
        };
        // The proxy handles only getOutputStream, setContentType and methods whose names end in
        // Header. Header calls keep the last value per name, with String.valueOf, so int and date
        // values are stored as text too. Every other method returns null.
        return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method m, Object[] args)
                {
                    if (m.getName().equals("getOutputStream"))
                        return os;
                    if (m.getName().equals("setContentType"))
                        headers.put("Content-Type", (String) args[0]);
                    else if (m.getName().endsWith("Header"))
                        headers.put((String) args[0], String.valueOf(args[1]));
                    return null;
                }
            });
    }
}
