/*
 * Converts a locale to its xml:lang tag and escapes text for a quoted XML attribute.
 */
package com.bea.wsrp.util;

import java.util.Locale;

/**
 * XML text helpers.
 */
public final class XmlUtils
{
    private XmlUtils()
    {
    }

    /** The xml:lang form of a locale: en_US gives "en-US". */
    public static String localeToXmlString(Locale locale)
    {
        String country = locale.getCountry();
        // A locale without a country gives the language alone, e.g. "en". Any variant is dropped.
        return country.length() == 0 ? locale.getLanguage() : locale.getLanguage() + '-' + country;
    }

    /** Escapes the text for an XML attribute value; null stays null. */
    public static String xmlEncodeAttribute(String text)
    {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        // Both kinds of quote are escaped, so the result fits single- or double-quoted attributes.
        // Each '&' is escaped, so "&amp;" becomes "&amp;amp;".
        for (char c : text.toCharArray())
        {
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
