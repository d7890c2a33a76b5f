package com.bea.wsrp.transport.soap;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * An attachment of a message.
 */
public interface BinaryPart
{
    /** The MIME headers of the attachment, names in lower case. */
    Map<String, List<String>> getHeaders();

    /** The content of the attachment. */
    InputStream getInputStream() throws MessageException;

    /** The Content-ID, without angle brackets, or null. */
    String getContentId();
}
