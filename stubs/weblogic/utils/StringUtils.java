// Stand-in for the application server's string helpers (host code, not part of this project).
package weblogic.utils;

/**
 * String helpers.
 */
public final class StringUtils
{
    /** The part of s before the first c, or all of s if there is no c. */
    public static String upto(String s, char c)
    {
        int i = s.indexOf(c);
        return i < 0 ? s : s.substring(0, i);
    }
}
