package com.bea.wsrp.producer.container;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import weblogic.utils.CharsetMap;

/**
 * Response wrapper that either buffers the output or passes it to the
 * wrapped response, depending on its WriteMode. The methods getRawData and
 * getStringData only return data in WriteMode STOP.
 */
public class ServletResponseImpl extends HttpServletResponseWrapper
{
   // Constants -------------------------------------------------------------

   private static final String ALL_CHARSETS = "*";

   // Class data ------------------------------------------------------------

   private static final Debug debug = Debug.getInstance(ServletResponseImpl.class);
   private static final ProducerExceptionTextFormatter formatter = new ProducerExceptionTextFormatter();

   // Variables -------------------------------------------------------------

   private ServletOutputStreamImpl internalOutput;

   /**
    * Created on the first getWriter call in STOP or PASS; once set, getOutputStream refuses to
    * hand out the byte stream.
    */
   private PrintWriter internalWriter; // internalWriter wraps internalOutput

   /**
    * Set on the first getOutputStream call; once set, getWriter refuses. Only one of the two is
    * ever handed out.
    */
   private ServletOutputStreamImpl internalServletOutputStream;

   /**
    * Compared case-insensitively by setCharacterEncoding; the first entry is used when a null
    * encoding is set.
    */
   private List<String> validEncodings = null;
   /**
    * True when the configured encodings include "*", which makes setCharacterEncoding accept any
    * name.
    */
   private boolean validEncodingsContainsStar = false;
   /**
    * Base types accepted by setContentType, compared case-insensitively and without parameters.
    */
   private List<String> validMimeTypes = null;

   private String contentType = null;
   /**
    * Cache of the base type, filled by setContentType or on the first getResponseContentType call.
    */
   private String contentTypeNoCharset = null;

   /**
    * Once set, getCharacterEncoding no longer parses the content type.
    */
   private String encoding;

   /**
    * When true, a PASS response never switches to STOP on an encoding change.
    */
   private boolean isMime = false;

   public enum WriteMode
   {
      /**
       * calls that change the response cause an IllegalStateException
       */
      LOCK,
      /**
       * Content is buffered, available for future processing, no writes to actual stream
       */
      STOP,
      /**
       * Passes output to the actual stream
       */
      PASS
   }

   /**
    * the mode of Write for this particular request
    */
   protected WriteMode writeMode = WriteMode.STOP;

   /**
    * Status set through sendError
    */
   private int errorCode = HttpServletResponse.SC_OK;
   private String errorString = null;

   /**
    * Set only outside STOP and PASS; flushBuffer flushes it before the wrapped response.
    */
   private PrintWriter wrapperWriter = null;

   // Constructor -----------------------------------------------------------

   /**
    * Initializes the private fields and sets content type to TEXT/HTML
    */
   public ServletResponseImpl(HttpServletResponse origResponse, WriteMode writeMode) throws IOException
   {
      // this will be used as the delegate for super
      // HttpServletResponseWrapper
      super(origResponse);

      this.writeMode = writeMode;
      this.validEncodings = new ArrayList<String>(1);
      this.validEncodings.add("UTF-8"); // ascii is a subset
      validEncodingsContainsStar = false; // this is the sane default
      this.validMimeTypes = new ArrayList<String>(1);
      this.validMimeTypes.add("text/html");

      // LOCK leaves internalOutput null, so getCount needs STOP or PASS. The content type is set
      // directly here, not through setContentType, so encoding stays null until
      // getCharacterEncoding parses "UTF-8" from it.
      if (writeMode == WriteMode.STOP)
      {
         this.internalOutput = new ServletOutputStreamImpl();
      }
      else if (writeMode == WriteMode.PASS)
      {
         this.internalOutput = new ServletOutputStreamImpl(origResponse.getOutputStream());
      }
      // Note : internalOutput is not instantiated for WriteMode LOCK.
      this.contentType = "text/html; charset=UTF-8";
   }

   public ServletResponseImpl(HttpServletResponse response, WriteMode writeMode,
                              List<String> validCharacterEncodings,
                              List<String> validResponseContentTypes,
                              boolean isMime) throws IOException
   {
      // Base setup runs first and its defaults are then replaced. Both lists are copied, so later
      // changes by the caller do not reach this response.
      this(response, writeMode);
      this.isMime = isMime;
      this.validEncodings = new ArrayList<String>(validCharacterEncodings.size());
      this.validEncodingsContainsStar = false; // a sane default
      for (String enc : validCharacterEncodings)
      {
         this.validEncodings.add(enc);
         if (ALL_CHARSETS.equals(enc))
            validEncodingsContainsStar = true;
      }
      // Empty lists fall back to the same defaults as the base constructor.
      if (validEncodings.size() == 0)
         this.validEncodings.add("UTF-8");
      this.validMimeTypes = new ArrayList<String>(validResponseContentTypes.size());
      for (String mimeType : validResponseContentTypes)
      {
         this.validMimeTypes.add(mimeType);
      }

      if (this.validMimeTypes.size() == 0)
         this.validMimeTypes.add("text/html");

      // Built from the first configured type and charset: ["text/xml"] and ["ISO-8859-1", "UTF-8"]
      // give text/xml with charset=ISO-8859-1. It must run after both lists are filled, since
      // setContentType checks against them. In PASS with isMime false, a first charset that
      // differs from "UTF-8" switches this response to STOP right here.
      String contentTypeStr = getDefaultContentType(validResponseContentTypes, validCharacterEncodings);
      setContentType(contentTypeStr);
   }

   /**
    * ctor using the outputstream instance as the actual stream
    *
    * @param outputStream the stream to be used as the target of the writes from getOuputStream() or getWriter()
    * @see ServletResponseImpl#ServletResponseImpl(HttpServletResponse, com.bea.wsrp.producer.container.ServletResponseImpl.WriteMode, java.util.List, java.util.List, boolean)
    */
   public ServletResponseImpl(HttpServletResponse response, WriteMode writeMode, List<String> validCharacterEncodings,
                              List<String> validResponseContentTypes,
                              OutputStream outputStream) throws IOException
   {
      // isMime is forced to true, so setCharacterEncoding never switches PASS to STOP. The stream
      // built by the base constructor is then replaced, so all writes go to outputStream in every
      // mode.
      this(response, writeMode, validCharacterEncodings, validResponseContentTypes, true);

      this.internalOutput = new ServletOutputStreamImpl(outputStream);
   }

   public int getCount()
   {
      return internalOutput.getCount();
   }

   /**
    * Returns bytes only in STOP, otherwise null. Unlike getStringData this does not flush, so text
    * still held by the writer is missing until flushBuffer has run.
    */
   public byte[] getRawData() throws IOException
   {
      if (this.writeMode == WriteMode.STOP)
      {
         if (debug.ON)
         {
            byte[] bytes = internalOutput.toByteArray();
            StringBuilder buf = new StringBuilder();

            for (byte b : bytes)
               buf.append(Byte.toString(b)).append(" ");

            debug.out(buf.toString());
         }

         return internalOutput.toByteArray();
      }

      return null;
   }

   /**
    * Flushes the buffer first and then retrieves the current output
    * as String.
    */
   public String getStringData(String enc) throws IOException
   {
      // ensure all data has been put into the buffer
      flushBuffer();

      // In LOCK the flush above already threw IllegalStateException. In PASS the output went to
      // the real stream, so null is returned.
      if (writeMode == WriteMode.STOP)
      {
         // enc is an IANA name; it is mapped to the Java charset name, with UTF8 when no mapping
         // exists.
         enc = CharsetMap.getJavaFromIANA(enc);

         if (enc == null)
            enc = "UTF8";

         String markup = internalOutput.toString(enc);

         if (debug.ON)
         {
            byte[] bytes = markup.getBytes(enc);
            StringBuilder buf = new StringBuilder();

            for (byte b : bytes)
               buf.append(Byte.toString(b)).append(" ");

            debug.out(buf.toString());
         }

         return markup;
      }

      return null;
   }

   public ServletOutputStream getOutputStream() throws IOException
   {
      checkLocked();

      // outside of STOP and PASS the wrapped response is used
      if ((writeMode != WriteMode.STOP) &&
          (writeMode != WriteMode.PASS))
         return super.getOutputStream();

      if (getContentType() == null)
         throw new IllegalStateException(formatter.contentTypeNotSet());

      // internal servlet output stream not in play if internalWriter is there
      if (internalWriter != null)
         throw new IllegalStateException(formatter.servletResponseGetWriterAlreadyCalled());

      // The same instance is returned on every call.
      if (this.internalServletOutputStream == null)
         this.internalServletOutputStream = internalOutput;

      return this.internalServletOutputStream;
   }

   public PrintWriter getWriter() throws IOException
   {
      checkLocked();
      // outside of STOP and PASS the wrapped response is used
      if ((writeMode != WriteMode.STOP) &&
          (writeMode != WriteMode.PASS))
      {
         try
         {
            // this can throw an ISE if it were already called
            wrapperWriter = super.getWriter();
         }
         catch (IllegalStateException ise)
         {
            // use the servlet output stream instead
            wrapperWriter = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
         }

         return wrapperWriter;
      }

      if (getContentType() == null)
         throw new IllegalStateException(formatter.contentTypeNotSet());

      // internal servlet output stream not in play if internalWriter is there
      if (internalServletOutputStream != null)
         throw new IllegalStateException(formatter.outputStreamAlreadyInUse());

      // The writer encodes with the encoding in effect when it is created; a later
      // setCharacterEncoding does not change it.
      if (internalWriter == null)
         internalWriter = new PrintWriter(new OutputStreamWriter(internalOutput, getCharacterEncoding()));

      // Note: PrintWriter is flexible in the output method that it
      // uses, and defaults to buffering. The caller is responsible
      // for flushing the stream before reading out the data from
      // this implementation.

      return internalWriter;
   }


   public boolean isCommitted()
   {
      // In STOP nothing reaches the wrapped response, so the committed state comes from the
      // buffer.
      if (this.writeMode == WriteMode.STOP)
         return this.internalOutput.isCommitted();
      else
         return super.isCommitted();
   }

   public void reset()
   {
      checkLocked();
      if (writeMode == WriteMode.STOP)
      {
         // Pending writer characters are pushed into the buffer before it is cleared, so they
         // cannot show up after the reset.
         if (internalWriter != null)
            internalWriter.flush();
         internalOutput.reset();
      }
      else
      {
         super.reset();
      }
   }

   public void resetBuffer()
   {
      checkLocked();
      if (writeMode == WriteMode.STOP)
      {
         // as in reset, pending writer characters go into the buffer before it is cleared
         if (internalWriter != null)
            internalWriter.flush();
         internalOutput.reset();
      }
      else
      {
         super.resetBuffer();
      }
   }

   /**
    * @see HttpServletResponse#encodeURL(String)
    */
   public String encodeURL(String url)
   {
      // URLs come back unchanged; no session id is added.
      return url;
   }

   /**
    * @see HttpServletResponse#encodeRedirectURL(String)
    */
   public String encodeRedirectURL(String url)
   {
      return url;
   }

   /**
    * not supported
    */
   public void sendRedirect(String url)
   {
      throw new java.lang.UnsupportedOperationException(formatter.unsupportedMethod("sendRedirect"));
   }

   /**
    * Returns the content type without its parameters.
    */
   public String getResponseContentType()
   {
      if (this.contentTypeNoCharset == null)
      {
         String type = this.getContentType();
         // With no content type this reports text/html. The value is cached until setContentType
         // replaces it.
         type = (type == null ? "text/html" : type);

         if (type.indexOf(";") != -1)
            type = type.substring(0, type.indexOf(";"));

         this.contentTypeNoCharset = type;
      }

      return this.contentTypeNoCharset;
   }

   public String getCharacterEncoding()
   {
      if (this.encoding == null)
      {
         // In STOP and PASS the charset comes from the content type: "text/html; charset=UTF-8"
         // gives "UTF-8", and no parameter gives ISO-8859-1. The result is cached, so a later
         // setContentType changes it only through setCharacterEncoding.
         if ((this.writeMode == WriteMode.STOP) || (this.writeMode == WriteMode.PASS))
         {
            String contentType = this.getContentType();
            contentType = (contentType == null ? "text/html" : contentType);

            int index = contentType.indexOf(";");
            if (index != -1)
            {
               String enc = contentType.substring(index + 1).trim();
               if (enc.indexOf("=") != -1)
                  this.encoding = enc.substring(enc.indexOf("=") + 1).trim();
               else
                  this.encoding = "ISO-8859-1";
            }
            else
            {
               this.encoding = "ISO-8859-1";
            }
         }
         else
         {
            this.encoding = super.getCharacterEncoding();
         }
      }

      return this.encoding;
   }

   /**
    * @see javax.servlet.ServletResponse#getContentType()
    */
   public String getContentType()
   {
      return this.contentType;
   }

   public void setCharacterEncoding(String enc)
   {
      // when the writeMode is PASS and the character encoding changes,
      // we have to switch to WriteMode STOP to effectively do the
      // character encoding conversion.
      if (writeMode == WriteMode.PASS)
      {
         // A changed encoding drops PASS. A fresh buffer replaces internalOutput, so bytes already
         // written stay on the original stream and later output is buffered. In PASS the name is
         // not checked against validEncodings.
         if (!isMime && // don't want to change state in case of mime content
             (enc != null) && !getCharacterEncoding().equals(enc))
         {
            this.encoding = enc;
            this.writeMode = WriteMode.STOP;
            this.internalOutput = new ServletOutputStreamImpl();
         }
      }
      else
      {
         // always accept null values
         if (enc != null)
         {
            // for e.g., you can send a MIME type w/ char set
            // then choose to change just the character set
            if (!(this.validEncodingsContainsStar || contains(validEncodings, enc)))
            {
               // The message lists every accepted encoding, each padded with spaces.
               StringBuilder buf = new StringBuilder();
               for (int i = 0; i < validEncodings.size(); i++)
               {
                  buf.append(" ").append(validEncodings.get(i)).append(" ");
               }
               throw new java.lang.IllegalArgumentException(formatter.unsupportedCharacterEncoding(enc, buf.toString()));
            }

            // Accepted names are stored as given; a null name instead resets to the first valid
            // encoding.
            this.encoding = enc;
         }
         else
            this.encoding = validEncodings.get(0);
      }
   }

   /**
    * @see javax.servlet.ServletResponse#setContentType(String)
    */
   public void setContentType(String contentType)
   {
      ContentType requestedContentType;
      // First we need to parse the given content type to ensure it is OK
      try
      {
         // A malformed type is rethrown as IllegalArgumentException with the ParseException as
         // cause, since this method declares no checked exception.
         requestedContentType = new ContentType(contentType);
      }
      catch (ParseException pe)
      {
         IllegalArgumentException iae = new IllegalArgumentException(pe.getMessage());
         iae.initCause(pe);
         throw iae;
      }

		// names get compared
		if (!contains(this.validMimeTypes, requestedContentType.getBaseType()))
		{
         // Only the base type decides acceptance; parameters such as charset play no part.
         StringBuilder buf = new StringBuilder();
         for (int i = 0; i < validMimeTypes.size(); i++)
         {
            buf.append(" ").append(validMimeTypes.get(i)).append(" ");
         }

			throw new java.lang.IllegalArgumentException(
				formatter.unsupportedMimeType(requestedContentType.getBaseType(), buf.toString()));
		}

      // If we reach here then it is acceptable
      this.contentType = requestedContentType.toString();
      this.contentTypeNoCharset = requestedContentType.getBaseType();

      // Now we need to handle the character encoding
      String charset = requestedContentType.getParameter("charset");
      // Runs last so the charset parameter, or its absence, updates encoding. Outside PASS a
      // missing charset resets it to the first valid encoding.
      this.setCharacterEncoding(charset);
   }

   private boolean contains(List<String> list, String val)
   {
      for (String data : list)
      {
         // Case-insensitive; a null val never matches.
         if (data.equalsIgnoreCase(val))
            return true;
      }
      return false;
   }

   /**
    * not supported
    */
   public void setContentLength(int len)
   { }

   /**
    * not supported
    */
   public void setStatus(int statusCode)
   { }

   public void flushBuffer() throws IOException
   {
      checkLocked();

      if ((writeMode == WriteMode.STOP) ||
          (writeMode == WriteMode.PASS))
      {
         // The writer goes first so its characters reach internalOutput before that stream is
         // flushed.
         if (internalWriter != null)
            internalWriter.flush();

         internalOutput.flush();
      }
      else
      {
         if (wrapperWriter != null)
            wrapperWriter.flush();

         super.flushBuffer();
      }
   }

   public int getBufferSize()
   {
      if (writeMode == WriteMode.STOP)
      {
         return internalOutput.getBufferSize();
      }
      else
      {
         return super.getBufferSize();
      }
   }

   public Locale getLocale()
   {
      return super.getLocale();
   }

   public void setBufferSize(int size)
   {
      checkLocked();

      if (writeMode == WriteMode.STOP)
      {
         internalOutput.setBufferSize(size);
      }
      else
      {
         super.setBufferSize(size);
      }
   }

   /**
    * @see javax.servlet.http.HttpServletResponse#sendError(int)
    */
   public void sendError(int errorCode)
   {
      // The code is only recorded for getErrorCode; nothing is sent to the wrapped response.
      this.errorCode = errorCode;
   }

   /**
    * @see javax.servlet.http.HttpServletResponse#sendError(int, String)
    */
   public void sendError(int errorCode, String errorMessage)
   {
      this.errorCode = errorCode;
      this.errorString = errorMessage;
   }

   public void setLocale(Locale loc)
   {
      super.setLocale(loc);
   }

   public int getErrorCode()
   {
      return errorCode;
   }

   public String getErrorMessage()
   {
      return errorString;
   }

   private void checkLocked()
   {
      if (writeMode == WriteMode.LOCK)
         throw new IllegalStateException(formatter.responseLocked());
   }

   public WriteMode getWriteMode()
   {
      return writeMode;
   }

      /**
    * Gets the default content type by examining the mime types and character
    * encoding set up for this consumer of WSRP.
    */
   private static String getDefaultContentType(List<String> mimeTypes, List<String> markupCharacterSets)
   {
      // Null or empty lists fall back to text/html and UTF-8. If the first type does not parse,
      // the fixed "text/html; charset=UTF-8" is returned.
      String baseType = "text/html";
      if ((mimeTypes != null) &&
          (mimeTypes.size() > 0))
         baseType = mimeTypes.get(0);
      String encoding = "UTF-8";
      if ((markupCharacterSets != null) &&
          (markupCharacterSets.size() > 0))
         encoding = markupCharacterSets.get(0);

      String contentTypeStr = "text/html; charset=UTF-8";
      try
      {
         ContentType contentType = new ContentType(baseType);
         contentType.setParameter("charset", encoding);
         contentTypeStr = contentType.toString();
      }
      catch (ParseException pe)
      {
         if (debug.ON)
         {
            // Something really bad has happened so lets just print the exception
            debug.out(pe);
         }
      }

      return contentTypeStr;
   }

   // Inner classes ---------------------------------------------------------

   protected class ServletOutputStreamWrapper extends ServletOutputStream
   {
      private DataOutputStream stream;

      /**
       * Every write passes straight through a DataOutputStream to output.
       */
      protected ServletOutputStreamWrapper(OutputStream output)
      {
         this.stream = new DataOutputStream(output);
      }

      public void write(byte[] b) throws IOException
      {
         stream.write(b);
      }

      public void write(int b) throws IOException
      {
         stream.write(b);
      }

      public void write(byte[] b, int off, int len) throws IOException
      {
         stream.write(b, off, len);
      }
   }

}
