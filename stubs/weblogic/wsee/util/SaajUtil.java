// Stand-in for the application server's SAAJ helpers (host code, not part of this project).
package weblogic.wsee.util;

import java.util.Iterator;

import javax.xml.soap.SOAPElement;

/**
 * SAAJ helpers.
 */
public final class SaajUtil
{
    /** The first child element of parent, or null. */
    public static SOAPElement getFirstChild(SOAPElement parent)
    {
        for (Iterator it = parent.getChildElements(); it.hasNext();)
        {
            Object child = it.next();
            if (child instanceof SOAPElement)
            {
                return (SOAPElement) child;
            }
        }
        return null;
    }
}
