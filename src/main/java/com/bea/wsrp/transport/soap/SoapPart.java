package com.bea.wsrp.transport.soap;

import java.io.OutputStream;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * The SOAP envelope of a message: its body content element and faults.
 */
public interface SoapPart
{
    /** QName of the first element in the body, or null if the body is empty. */
    QName getBodyType() throws MessageException;

    /** The first element in the body, or null if the body is empty. */
    Element getBodyContentAsElement() throws MessageException;

    /** Replaces the body content by a new element {ns}localName and returns it. */
    Element createBodyContent(String localName, String ns) throws MessageException;

    /**
     * Replaces the body content by a fault. The code is the WSRP fault named after a
     * com.bea.wsrp.faults exception (its simple name minus "Exception") in namespace ns,
     * OperationFailed in ns for any other throwable or for no throwable, or the SOAP Client or
     * Server code when ns is "Client" or "Server".
     */
    void setFault(String message, String ns, Throwable t) throws MessageException;

    /** Replaces the body content by a fault with the given code. */
    void setFault(String message, QName code, Throwable t) throws MessageException;

    /** Writes the envelope, indented, to the stream. */
    void prettyPrint(OutputStream os) throws MessageException;
}
