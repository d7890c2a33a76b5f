/*
 * Checked exception of the SOAP transport, built either from text or from a cause.
 */
package com.bea.wsrp.transport.soap;

/**
 * A SOAP message could not be built, read or written.
 */
public class MessageException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MessageException(String message)
    {
        super(message);
    }

    public MessageException(Throwable cause)
    {
        // A null cause gives a null message.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
