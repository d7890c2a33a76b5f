/*
 * Supplies a servlet input stream whose bytes are a multipart/form-data body. The body is either
 * built in memory from form parameters and uploaded parts, or passed through from an existing
 * stream. The building constructor copies a single upload that is already multipart/form-data,
 * keeping its MIME type as the content type. Otherwise it writes a fresh boundary-delimited body,
 * with one section per form value followed by one per upload, then records the length and wraps
 * the bytes for read. The pass-through constructor only sets the encoding, leaving content length
 * 0 and content type null.
 */
package com.bea.wsrp.producer.container;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.model.markup.IUploadContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;

class MultipartInputStream extends ServletInputStream
{
  private static final Debug DEBUG = Debug.getInstance(MultipartInputStream.class);

  private static final String CONTENT_DISPOSITION = "Content-Disposition";

  private InputStream in;
  private String encoding;
  private int contentLength;
  private String contentType;

  public MultipartInputStream(Map<String, String[]> formParameters,
      List<IUploadContext> uploadData, String encoding) throws IOException
  {
    assert (formParameters != null);
    assert (uploadData != null);
    setEncoding(encoding);
    createInputStream(formParameters, uploadData);
  }

  public MultipartInputStream(InputStream sourceInputStream, String encoding)
  {
    assert (sourceInputStream != null);
    setEncoding(encoding);
    this.in = sourceInputStream;
  }

  private void setEncoding(String encoding)
  {
    // Null, empty or all-whitespace encodings fall back to ISO-8859-1. Other values are kept
    // untrimmed and unchecked, so an unknown name only fails later with
    // UnsupportedEncodingException from getBytes or toString.
    this.encoding =
        encoding == null || encoding.trim().length() == 0 ? "ISO-8859-1" : encoding;
  }

  public int read() throws IOException
  {
    return in.read();
  }

  public int getContentLength()
  {
    // Stays 0 after the pass-through constructor, since only createInputStream sets it.
    return contentLength;
  }

  public String getEncoding()
  {
    return encoding;
  }

  /**
   * Returns the whole content type, for example "multipart/form-data; boundary=" followed by the
   * boundary, not just the boundary token.
   */
  protected String getContentTypeBoundary()
  {
    return contentType;
  }

  private void createInputStream(Map<String, String[]> formParameters,
      List<IUploadContext> uploadData) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // The single-part path requires exactly one upload, no form fields, and a MIME type of that
    // upload starting with multipart/form-data; getMimeType must not return null here.
    if (uploadData.size() == 1 && formParameters.size() == 0
        && uploadData.get(0).getMimeType().startsWith("multipart/form-data"))
    {
      if (DEBUG.ON)
        DEBUG.out("Creating input stream from a single part");
      contentType = uploadData.get(0).getMimeType();
      if (DEBUG.ON)
        DEBUG.out("Content type: " + contentType);
      aggregateSingle(uploadData.get(0), out);
    }
    else
    {
      if (DEBUG.ON)
        DEBUG.out("Creating input stream from multiple part");
      // The boundary is a fixed run of dashes plus a random long in the range 0 to Long.MAX_VALUE,
      // because Math.random() is below 1.
      String multipartBoundary = "---------------------------" + (long) (Math.random() *
          Long.MAX_VALUE);
      contentType = "multipart/form-data" + "; boundary=" + multipartBoundary;

      // Each value of a multi-valued parameter becomes its own part under the same name. A part
      // has no Content-Type, just its disposition, a blank line, then the value and CRLF.
      for (String name : formParameters.keySet())
      {
        for (String value : formParameters.get(name))
        {
          writeln(out, "--" + multipartBoundary);
          String contentDisposition = CONTENT_DISPOSITION + ": form-data; name=\"" + name + "\"";
          writeln(out, contentDisposition);
          writeln(out);
          writeln(out, value);
        }
      }

      aggregateMultiple(uploadData, out, multipartBoundary);

      // The boundary with a trailing "--" closes the whole body.
      writeln(out, "--" + multipartBoundary + "--");
    }

    if (DEBUG.ON)
      DEBUG.out(out.toString(encoding));

    // Buffering the whole body gives an exact contentLength before any read, and holds every
    // upload in memory.
    byte[] bytes = out.toByteArray();
    contentLength = bytes.length;
    in = new ByteArrayInputStream(bytes);
  }

  private void writeln(OutputStream out, String line) throws IOException
  {
    if (DEBUG.ON)
      DEBUG.out(">> " + line);
    // A null line is skipped entirely, including its CRLF.
    if (line != null)
    {
      out.write(line.getBytes(encoding));
      writeln(out);
    }
  }

  private void writeln(OutputStream out, byte[] bytes) throws IOException
  {
    if (DEBUG.ON)
      DEBUG.out(">> " + new String(bytes));
    if (bytes != null)
    {
      out.write(bytes);
      writeln(out);
    }
  }

  private void writeln(OutputStream out) throws IOException
  {
    // Line ends are always CRLF, encoded with the encoding of this stream.
    out.write("\r\n".getBytes(encoding));
  }

  /**
   * Splits the Content-Disposition value around the value of its name attribute and
   * reassembles it.
   */
  private String decodeContentDisposition(String contentDisposition)
  {
    String beginNameToken = "name=\"";
    String endNameToken = "\"";
    // Example: for form-data; name="file"; filename="a.txt", the prefix is form-data; name=", the
    // name is file, the suffix is "; filename="a.txt", and joining them gives back the input
    // unchanged.
    int boundary = contentDisposition.indexOf(beginNameToken) + beginNameToken.length();
    String prefix = contentDisposition.substring(0, boundary);
    String name = contentDisposition.substring(boundary);
    boundary = name.indexOf(endNameToken);
    name = name.substring(0, boundary);
    String suffix = contentDisposition.substring(prefix.length() + name.length());

    return prefix + name + suffix;
  }

  private void aggregateSingle(IUploadContext uploadData, ByteArrayOutputStream out)
      throws IOException
  {
    // Each MIME attribute becomes one header line per value, and the raw upload bytes follow
    // directly; unlike aggregateMultiple, no blank line separates headers from data here.
    for (String name : uploadData.getMimeAttributes().keySet())
    {
      List<String> values = uploadData.getMimeAttributes().get(name);
      if (DEBUG.ON)
        DEBUG.out("Adding mime header: " + name + " = " + values);
      for (String value : values)
      {
        writeln(out, name + ": " + value);
      }
    }
    writeln(out, uploadData.getUploadData());
  }

  private void aggregateMultiple(List<IUploadContext> uploadContexts, ByteArrayOutputStream out,
      String boundary) throws IOException
  {
    for (IUploadContext uploadContext : uploadContexts)
    {
      writeln(out, "--" + boundary);
      String contentDisposition = null;
      String contentType = uploadContext.getMimeType();
      // LinkedHashMap keeps the other headers in their original order after the two headers that
      // are written first.
      Map<String, List<String>> remainingHeaders = new LinkedHashMap<String, List<String>>();
      // first iterate through all the existing headers...
      for (String name : uploadContext.getMimeAttributes().keySet())
      {
        List<String> values = uploadContext.getMimeAttributes().get(name);
        // keep track of the Content-Disposition and Content-Type headers separately...
        if (name != null && name.equalsIgnoreCase(CONTENT_DISPOSITION))
        {
          // Header names match case-insensitively and only the first value is used; a Content-Type
          // header with no values drops the getMimeType default, so no Content-Type line is
          // written.
          contentDisposition = values != null && values.size() != 0 ? values.get(0) : null;
          if (contentDisposition != null)
            contentDisposition = decodeContentDisposition(contentDisposition);
        }
        else if (name != null && name.equalsIgnoreCase("Content-Type"))
        {
          contentType = values != null && values.size() != 0 ? values.get(0) : null;
        }
        else
        {
          remainingHeaders.put(name, values);
        }
      }
      // now add the Content-Disposition and Content-Type headers...
      if (contentDisposition != null)
        writeln(out, CONTENT_DISPOSITION + ": " + contentDisposition);
      if (contentType != null)
        writeln(out, "Content-Type" + ": " + contentType);

      // and the rest of the headers...

      for (String name : remainingHeaders.keySet())
      {
        List<String> values = remainingHeaders.get(name);
        for (String value : values)
        {
          // Null header values are written as empty values.
          writeln(out, name + ": " + (value != null ? value : ""));
        }
      }

      // The blank line ends the headers of this part; the data then gets its own trailing CRLF
      // before the next boundary.
      writeln(out);
      writeln(out, uploadContext.getUploadData());
    }
  }
}
