/*
 * The three portletStateChange permissions. parse falls back to readOnly for anything it does not
 * recognise, which is the most restrictive choice.
 */
package com.bea.wsrp.model.markup;

/**
 * WSRP portletStateChange: whether the consumer lets the producer change the portlet's state.
 */
public enum PortletStateChange
{
   readWrite, cloneBeforeWrite, readOnly;

   /** @return the value named by the text, readOnly for null or unknown text */
   public static PortletStateChange parse(String text)
   {
      // Matching is case-sensitive on the trimmed text, so "readWrite " gives readWrite while
      // "readwrite" gives readOnly.
      for (PortletStateChange change : values())
         if (change.name().equals(text == null ? null : text.trim()))
            return change;
      return readOnly;
   }
}
