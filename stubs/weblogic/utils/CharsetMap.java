// Stand-in for the application server's charset name map (host code, not part of this project).
package weblogic.utils;

import java.nio.charset.Charset;

/**
 * Maps IANA charset names to Java ones.
 */
public final class CharsetMap
{
    /** The Java name of an IANA charset (or alias), or null if the JVM does not know it. */
    public static String getJavaFromIANA(String iana)
    {
        try
        {
            return iana == null ? null : Charset.forName(iana.trim()).name();
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }
}
