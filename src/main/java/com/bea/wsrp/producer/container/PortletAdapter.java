package com.bea.wsrp.producer.container;

import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.model.markup.INavigationalContext;
import com.bea.wsrp.model.markup.IUrlTemplates;
import com.bea.wsrp.model.markup.PortletStateChange;
import com.bea.wsrp.producer.adapter.WsrpUrlRewriterAdapter;
import com.bea.wsrp.producer.descriptor.WindowMode;
import com.bea.wsrp.producer.service.MarkupService;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The adapter between the WSRP runtime and the portlet implementations provided by individual
 * containers. Allows to abstract knowledge about each container in an adapter, and provides a
 * common interface for all supported containers.
 *
 */
public interface PortletAdapter extends MarkupService
{
  /**
   * Suffix used in a name for URL templates held in the session.
   */
  public static final String TEMPLATES_IN_SESSION_SUFFIX = "Templates";

  /**
   * Called when the container is being initialized
   */
  public void init(ServletContext producerContext);

  /**
   * Loads the given portlet descriptors.
   *
   * @param producerContext the servlet context
   * @param descriptorList the list of descriptors
   */
  public void load(ServletContext producerContext, List descriptorList);

  /**
   * Called when the container is being destroyed
   */
  void destroy(ServletContext sc);

  /**
   * Returns the context adapter instance that is used by this portlet adapter.
   */
  public ContextAdapter getContextAdapter();

  /**
   * Resolves the portlet state for a markup request from its navigational context and state-change
   * setting. It may fail with an I/O error or a WSRP operation fault.
   */
  BasePortletState getPortletState(GetMarkupRequest request, INavigationalContext nc,
      PortletStateChange psc, HttpServletRequest hreq, HttpServletResponse hres, ServletContext sc)
      throws IOException, OperationFailedException;

  /**
   * The context adapter is passed in explicitly, so the rewriter works with the caller's adapter
   * and state for this request.
   */
  WsrpUrlRewriterAdapter createWsrpUrlRewriter(ServletContext servletContext,
      HttpServletRequest request, HttpServletResponse response, ContextAdapter contextAdapter,
      IUrlTemplates urlTemplates, BasePortletState state, WindowMode windowMode);
}
