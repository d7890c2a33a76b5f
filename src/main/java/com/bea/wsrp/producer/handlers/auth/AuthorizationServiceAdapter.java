/*
 * Each check takes the servlet request so the adapter can judge the current user, plus the
 * portlet, page or book handle, or the numeric registration handle, of the object acted on. A true
 * result means allowed. Callers get the shared instance from the nested Factory.
 */
package com.bea.wsrp.producer.handlers.auth;

import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.wlp.extensions.BookDescriptionDocument;
import com.bea.wsrp.wlp.extensions.PageDescriptionDocument;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides what the requesting user may see and do: boolean checks answer one operation on one
 * portlet or registration, and the filter methods remove the entries the user may not see from
 * the list they are given.
 */
public interface AuthorizationServiceAdapter
{
  /**
   * Works on the given list in place and returns nothing, so the caller's list must allow removal.
   */
  void filterPortletDescriptions(HttpServletRequest request, List<PortletDescriptor> portletDescriptions);

  boolean clonePortlet(HttpServletRequest request, String portletHandle);

  /**
   * Registration handles are ints; UserAuthFilter passes -1 when the request's handle is missing
   * or not numeric.
   */
  boolean deRegister(HttpServletRequest request, int registrationHandle);

  /** Row 0: the handles that may be destroyed; row 1: the refused ones. */
  String[][] destroyPortlets(HttpServletRequest request, String[] portletHandles);

  boolean filterPortlet(HttpServletRequest request, String portletHandle);

  boolean editPortlet(HttpServletRequest request, String portletHandle);

  boolean handleEvents(HttpServletRequest request, String portletHandle);

  boolean initCookie(HttpServletRequest request, int registrationHandle);

  boolean modifyRegistration(HttpServletRequest request, int registrationHandle);

  boolean releaseSessions(HttpServletRequest request, int registrationHandle);

  boolean setPortletProperties(HttpServletRequest request, String portletHandle);

  void filterPageDescriptions(HttpServletRequest request, List<PageDescriptionDocument> pageDescriptions);

  boolean filterPage(HttpServletRequest request, String pageHandle);

  void filterBookDescriptions(HttpServletRequest request, List<BookDescriptionDocument> bookDescriptions);

  boolean filterBook(HttpServletRequest request, String bookHandle);

  /** Hands out the default adapter, made once and kept. */
  class Factory
  {
    private static AuthorizationServiceAdapter instance;

    private Factory()
    {
    }

    /**
     * Synchronized, so concurrent first calls still create only one
     * DefaultAuthorizationServiceAdapter. Later calls return that same object, because nothing
     * resets the field.
     */
    public static synchronized AuthorizationServiceAdapter getAdapter()
    {
      if (instance == null)
      {
        instance = new DefaultAuthorizationServiceAdapter();
      }
      return instance;
    }
  }
}
