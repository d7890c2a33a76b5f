/*
 * Unchecked exception carrying a message, a cause or both. WsrpUrlRewriterUtilities builds the
 * specific failures, so callers need not declare it.
 */
package com.bea.wsrp.producer.adapter;

/**
 * Unchecked failure of a WSRP URL or name rewrite. The rewriters pass it through unchanged and
 * wrap any other exception in one (see {@link WsrpUrlRewriterUtilities#createInternalError}).
 */
public class WsrpUrlRewriterException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public WsrpUrlRewriterException(String message)
    {
        super(message);
    }

    public WsrpUrlRewriterException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public WsrpUrlRewriterException(Throwable cause)
    {
        super(cause);
    }
}
