/*
 * Serves one shared, stateless factory that delegates to the standard SAAJ message factory and
 * wraps each result in SaajMessageImpl. Reading a message first copies the header map into SAAJ
 * MIME headers, then buffers the whole stream in memory before SAAJ parses it. Any SAAJ or I/O
 * failure is wrapped in a MessageException.
 */
package com.bea.wsrp.transport.soap;

import com.bea.wsrp.transport.soap.saaj.SaajMessageImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Creates SOAP 1.1 messages (SAAJ-backed): empty, read from MIME headers and a stream, or
 * wrapping a SAAJ message.
 */
public class MessageFactory
{
    private static final MessageFactory instance = new MessageFactory();

    private MessageFactory()
    {
    }

    public static MessageFactory getInstance()
    {
        return instance;
    }

    /** A new message with an empty body. */
    public Message createSoapMessage() throws MessageException
    {
        try
        {
            // A SAAJ message with an empty header and body, from a factory built on each call.
            return new SaajMessageImpl(saaj().createMessage());
        }
        catch (SOAPException e)
        {
            throw new MessageException(e);
        }
    }

    /**
     * Reads a message (text/xml or multipart/related, as the Content-Type header says). The stream
     * is read to its end here, so the caller may close it; the envelope is parsed at once.
     */
    public Message createSoapMessage(Map<String, List<String>> headers, InputStream is) throws MessageException
    {
        MimeHeaders mimeHeaders = new MimeHeaders();
        // Each value of a header becomes its own SAAJ header entry, in the same order.
        for (Map.Entry<String, List<String>> header : headers.entrySet())
        {
            for (String value : header.getValue())
                mimeHeaders.addHeader(header.getKey(), value);
        }
        try
        {
            // The full body is held in memory, so the message size is bounded by the heap.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) > 0;)
                bytes.write(buffer, 0, n);
            SOAPMessage message = saaj().createMessage(mimeHeaders, new ByteArrayInputStream(bytes.toByteArray()));
            // Touching the body forces the envelope to be parsed now, so malformed content fails
            // here as a MessageException rather than on first use.
            message.getSOAPBody();
            return new SaajMessageImpl(message);
        }
        catch (SOAPException e)
        {
            throw new MessageException(e);
        }
        catch (IOException e)
        {
            throw new MessageException(e);
        }
    }

    /** Wraps a SAAJ message; changes through the wrapper change the SAAJ message. */
    public Message createSoapMessage(SOAPMessage message)
    {
        return new SaajMessageImpl(message);
    }

    private static javax.xml.soap.MessageFactory saaj() throws SOAPException
    {
        // With no protocol given, SAAJ creates a SOAP 1.1 factory.
        return javax.xml.soap.MessageFactory.newInstance();
    }
}
