/*
 * Collects or forwards the bytes that a response writes, tracking how many were written and
 * whether the response counts as committed.
 */
package com.bea.wsrp.producer.container;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;

/**
 * Servlet output stream with two uses. Without a target it buffers every byte written (until
 * reset), for the markup to be read back; the response counts as committed once the buffer size is
 * exceeded (a flush keeps the bytes here, so it does not commit). With a target, bytes pass
 * straight on to it and the first one, or a flush, commits the stream. After a commit, reset and
 * setBufferSize fail as on a committed response.
 */
public class ServletOutputStreamImpl extends ServletOutputStream
{
   private static final int DEFAULT_BUFFER_SIZE = 8192;

   private final OutputStream target;

   private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);

   private int bufferSize = DEFAULT_BUFFER_SIZE;

   /** Bytes written since creation or the last reset. */
   private int count;

   private boolean committed;

   /** Keeps everything written in memory. */
   public ServletOutputStreamImpl()
   {
      this(null);
   }

   /** Passes everything written on to target. */
   public ServletOutputStreamImpl(OutputStream target)
   {
      this.target = target;
   }

   public void write(int b) throws IOException
   {
      if (target != null)
         target.write(b);
      else
         buffer.write(b);
      // count grows in both modes, so getCount stays right even when the bytes go to a target.
      count++;
      written();
   }

   public void write(byte[] b, int off, int len) throws IOException
   {
      if (target != null)
         target.write(b, off, len);
      else
         buffer.write(b, off, len);
      count += len;
      written();
   }

   private void written()
   {
      // With the default size of 8192, writing the 8193rd buffered byte commits the stream, while
      // exactly 8192 bytes do not.
      if (target != null || buffer.size() > bufferSize)
         committed = true;
   }

   public void flush() throws IOException
   {
      // Without a target a flush does nothing.
      if (target != null)
      {
         target.flush();
         committed = true;
      }
   }

   public int getCount()
   {
      return count;
   }

   /** The bytes kept since the last reset; always empty with a target. */
   public byte[] toByteArray()
   {
      // Also empty after reset; toString(encoding) decodes these same bytes.
      return buffer.toByteArray();
   }

   public String toString(String encoding) throws UnsupportedEncodingException
   {
      return buffer.toString(encoding);
   }

   public boolean isCommitted()
   {
      return committed;
   }

   /** Drops the buffered bytes. */
   public void reset()
   {
      if (committed)
         throw new IllegalStateException("The response has already been committed.");
      buffer.reset();
      // Setting count back to zero lets setBufferSize be called again, as long as nothing was
      // committed.
      count = 0;
   }

   public int getBufferSize()
   {
      return bufferSize;
   }

   public void setBufferSize(int size)
   {
      if (count > 0 || committed)
         throw new IllegalStateException("The buffer size cannot change after content was written.");
      // Zero or negative sizes fall back to 8192; only the commit threshold changes, and the
      // buffer itself is not resized.
      bufferSize = size > 0 ? size : DEFAULT_BUFFER_SIZE;
   }
}
