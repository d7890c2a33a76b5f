/*
 * Checks getMarkup, performBlockingInteraction and getRenderDependencies requests; other types
 * pass. The check runs only when ProducerConfig says URLs are rewritten and the request carries a
 * runtime context. It then asks MarkupServiceHandler.getTemplates, given the runtime and portlet
 * contexts, the servlet request and the servlet context, whether templates are available. If none
 * are, the request's session ID decides which fault is thrown.
 */
package com.bea.wsrp.producer.handlers.markup;

import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.bind.markup.GetRenderDependenciesRequest;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionRequest;
import com.bea.wsrp.faults.InvalidSessionException;
import com.bea.wsrp.faults.MissingParametersException;
import com.bea.wsrp.faults.TransportException;
import com.bea.wsrp.model.IPortletContext;
import com.bea.wsrp.model.markup.IRuntimeContext;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.handlers.HandlerFilter;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

/**
 * When the producer writes URLs itself from the consumer's templates, a markup request must carry
 * the templates or find them stored in the session. Templates lost with the session are reported
 * as an invalid session, so the consumer sends them again; templates never sent are missing
 * parameters.
 */
public class TemplateCheckFilter implements HandlerFilter
{
   private static final ProducerExceptionTextFormatter formatter = ProducerExceptionTextFormatter.getInstance();

   public boolean doFilter(QName serviceName, HttpServletRequest request, HttpServletResponse response,
         ServletContext servletContext, Object requestData) throws TransportException
   {
      IRuntimeContext runtimeContext;
      IPortletContext portletContext;
      if (requestData instanceof GetMarkupRequest)
      {
         runtimeContext = ((GetMarkupRequest) requestData).getRuntimeContext();
         portletContext = ((GetMarkupRequest) requestData).getPortletContext();
      }
      else if (requestData instanceof PerformBlockingInteractionRequest)
      {
         runtimeContext = ((PerformBlockingInteractionRequest) requestData).getRuntimeContext();
         portletContext = ((PerformBlockingInteractionRequest) requestData).getPortletContext();
      }
      else if (requestData instanceof GetRenderDependenciesRequest)
      {
         runtimeContext = ((GetRenderDependenciesRequest) requestData).getRuntimeContext();
         portletContext = ((GetRenderDependenciesRequest) requestData).getPortletContext();
      }
      else
      {
         return true;
      }
      // The short-circuit order matters: getTemplates is called only when rewriting is on and a
      // runtime context exists, and only a null result from it goes on to a fault.
      if (!ProducerConfig.getInstance(servletContext).getRewriteUrls() || runtimeContext == null
          || MarkupServiceHandler.getTemplates(runtimeContext, portletContext, request, servletContext) != null)
      {
         return true;
      }
      // The handle and session ID are read only after the passing cases above and feed the fault
      // text.
      String handle = portletContext.getPortletHandle();
      String sessionId = runtimeContext.getSessionID();
      // For example, session ID "s1" with no templates found gives an InvalidSessionException
      // naming s1. A null or empty ID gives a MissingParametersException naming only the portlet.
      if (sessionId != null && sessionId.length() > 0)
      {
         throw new InvalidSessionException(formatter.templatesNotInSession(handle, sessionId));
      }
      throw new MissingParametersException(formatter.missingTemplates(handle));
   }
}
