/*
 * Reads a MultipartInputStream built from a two-valued form field, one mocked upload and a null
 * third argument, byte by byte. It rebuilds the expected body from the boundary that
 * getContentTypeBoundary reports. Each field value becomes its own part, in order. The upload part
 * takes its Content-Disposition from the mime attributes and its Content-Type from the mime type.
 * The closing delimiter ends the body, and getContentLength must equal the bytes actually read.
 */
package com.bea.wsrp.producer.container;

import static com.bea.wsrp.producer.container.Mocks.mock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.wsrp.model.markup.IUploadContext;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Form fields, then each upload with its headers, make a multipart/form-data body. */
public class MultipartInputStreamTest
{
    @Test
    public void buildsFormDataBody() throws Exception
    {
        IUploadContext upload = mock(IUploadContext.class, "getMimeType", "text/plain", "getUploadData", "DATA".getBytes(),
            "getMimeAttributes", Map.of("content-disposition", List.of("form-data; name=\"f\"; filename=\"a.txt\"")));
        MultipartInputStream in = new MultipartInputStream(Map.of("a", new String[] {"1", "2"}), List.of(upload), null);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;)
            body.write(b);

        String type = in.getContentTypeBoundary();
        assertTrue(type, type.startsWith("multipart/form-data; boundary="));
        // The delimiter is "--" followed by everything after the "=" of the content type.
        String dash = "--" + type.substring(type.indexOf('=') + 1);
        String field = dash + "\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n";
        assertEquals(field + "1\r\n" + field + "2\r\n"
            + dash + "\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nDATA\r\n"
            + dash + "--\r\n", body.toString("ISO-8859-1"));
        assertEquals(body.size(), in.getContentLength());
    }
}
