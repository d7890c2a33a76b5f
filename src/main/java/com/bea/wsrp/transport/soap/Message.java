package com.bea.wsrp.transport.soap;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * A SOAP message: its SOAP part, its MIME headers and its attachments (a message with
 * attachments is sent as multipart/related).
 */
public interface Message
{
    /** The SOAP envelope of this message. */
    SoapPart getSoapPart();

    /** True when the message has attachments and so is written as multipart/related. */
    boolean isMime();

    /** Replaces all values of a MIME header. */
    void setMimeHeader(String name, String value);

    /** Adds a value to a MIME header. */
    void addMimeHeader(String name, String value);

    /** All MIME headers, each name with its values in order. */
    Map<String, List<String>> getMimeHeaders();

    /** The values of a MIME header (name matched ignoring case), or null if it is not set. */
    List<String> getMimeHeaders(String name);

    /** Adds an attachment whose content the writer produces when the message is written. */
    BinaryPart createBinaryPart(AttachmentWriter writer) throws MessageException;

    /** True while getNextPart has attachments left to return. */
    boolean hasMoreAttachments();

    /** The next attachment of this message. */
    BinaryPart getNextPart();

    /** Writes the MIME headers, the content type and the message to an HTTP response. */
    void writeTo(HttpServletResponse response) throws IOException, MessageException;
}
