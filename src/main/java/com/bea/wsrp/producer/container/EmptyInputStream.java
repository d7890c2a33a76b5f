/*
 * Supplies a request body with no bytes; INSTANCE is its only object.
 */
package com.bea.wsrp.producer.container;

import javax.servlet.ServletInputStream;

/**
 * A request body with no bytes, for requests whose data all comes as parameters.
 */
public final class EmptyInputStream extends ServletInputStream
{
   public static final EmptyInputStream INSTANCE = new EmptyInputStream();

   private EmptyInputStream()
   {
   }

   public int read()
   {
      return -1;
   }

   public int read(byte[] b, int off, int len)
   {
      // A zero-length read returns 0, and any other read reports end of stream.
      return len == 0 ? 0 : -1;
   }

   public int available()
   {
      return 0;
   }
}
