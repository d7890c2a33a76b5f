/*
 * Callback that writes an attachment's bytes into the given stream when asked, and may fail with
 * an IOException.
 */
package com.bea.wsrp.transport.soap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the content of an attachment when its message is written.
 */
public interface AttachmentWriter
{
    void write(OutputStream os) throws IOException;
}
