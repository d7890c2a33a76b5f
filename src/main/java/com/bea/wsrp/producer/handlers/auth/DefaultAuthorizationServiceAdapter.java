/*
 * Grants every authorization check it is asked about and leaves every description list it is given
 * unchanged, so nothing is hidden or refused. Each boolean method returns true whatever the
 * request, handle or registration handle is. destroyPortlets reports every requested handle as
 * destroyable and none as denied.
 */
package com.bea.wsrp.producer.handlers.auth;

import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.wlp.extensions.BookDescriptionDocument;
import com.bea.wsrp.wlp.extensions.PageDescriptionDocument;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DefaultAuthorizationServiceAdapter implements AuthorizationServiceAdapter
{
    /**
     * Leaves the list exactly as passed, so every portlet description reaches the caller.
     */
    public void filterPortletDescriptions(HttpServletRequest request, List<PortletDescriptor> portletDescriptions)
    {
        // by default we do nothing
    }

    public boolean clonePortlet(HttpServletRequest request, String portletHandle)
    {
        return true;
    }

    public boolean deRegister(HttpServletRequest request, int registrationHandle)
    {
        return true;
    }

    /**
     * Builds a two-row result: row 0 is a fresh copy of all requested handles and row 1 is an
     * empty array, so for handles {"a","b"} it returns {{"a","b"},{}}. A null handle array throws
     * NullPointerException when its length is read.
     */
    public String[][] destroyPortlets(HttpServletRequest request, String[] portletHandles)
    {
        String[][] returnArray = new String[2][];
        // all handles can be destroyed
        returnArray[0] = new String[portletHandles.length];
        // Copying into a new array rather than reusing the argument means later changes to
        // portletHandles do not show up in the returned row.
        System.arraycopy(portletHandles, 0, returnArray[0], 0, portletHandles.length);

        // no handles are denied destruction
        returnArray[1] = new String[0];

        return returnArray;
    }

    public boolean filterPortlet(HttpServletRequest request, String portletHandle)
    {
        return true;
    }

    public boolean editPortlet(HttpServletRequest request, String portletHandle)
    {
        return true;
    }

    public boolean handleEvents(HttpServletRequest request, String portletHandle)
    {
        return true;
    }

    public boolean initCookie(HttpServletRequest request, int registrationHandle)
    {
        return true;
    }

    public boolean modifyRegistration(HttpServletRequest request, int registrationHandle)
    {
        return true;
    }

    public boolean releaseSessions(HttpServletRequest request, int registrationHandle)
    {
        return true;
    }

    public boolean setPortletProperties(HttpServletRequest request, String portletHandle)
    {
        return true;
    }

    public void filterPageDescriptions(HttpServletRequest request, List<PageDescriptionDocument> pageDescriptions)
    {
        // do nothing
    }

    public boolean filterPage(HttpServletRequest request, String pageHandle)
    {
        return true;
    }

    public void filterBookDescriptions(HttpServletRequest request, List<BookDescriptionDocument> bookDescriptions)
    {
        // do nothing
    }

    public boolean filterBook(HttpServletRequest request, String bookHandle)
    {
        return true;
    }
}
