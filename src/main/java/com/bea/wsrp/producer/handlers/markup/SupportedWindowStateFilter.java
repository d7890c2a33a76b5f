/*
 * Rejects markup and blocking-interaction requests asking for a window state the target portlet
 * does not declare. The handle, window state and mime types come from the request's markup params.
 * The handle is resolved to its primordial form through the customization adapter and the
 * descriptor is fetched from the portlet repository. The state is accepted if any requested mime
 * type allows it, or else if the descriptor's single-argument check does. Otherwise
 * UnsupportedWindowStateException is thrown; other request types and requests without markup
 * params are let through.
 */
package com.bea.wsrp.producer.handlers.markup;

import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionRequest;
import com.bea.wsrp.faults.TransportException;
import com.bea.wsrp.faults.UnsupportedWindowStateException;
import com.bea.wsrp.model.markup.IMarkupParams;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.handlers.HandlerFilter;
import com.bea.wsrp.producer.handlers.management.CustomizationServiceAdapter;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.producer.loader.PortletRepository;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

/**
 * This class checks whether the window state is supported or not
 * 
 */
public class SupportedWindowStateFilter implements HandlerFilter
{
   private static final ProducerExceptionTextFormatter producerFormatter = new ProducerExceptionTextFormatter();

   public boolean doFilter(QName serviceName, HttpServletRequest request, HttpServletResponse response,
         ServletContext servletContext, Object requestData) throws TransportException
   {

      String portletHandle = null;
      String windowState = null;
      List<String> mimeTypes = null;

      if (requestData instanceof GetMarkupRequest)
      {
         portletHandle = ((GetMarkupRequest) requestData).getPortletContext().getPortletHandle();
         IMarkupParams markupParams = ((GetMarkupRequest) requestData).getMarkupParams();
         // No markup params means no window state to validate, so the filter passes the request
         // on.
         if (markupParams == null)
         {
            return true;
         }
         windowState = markupParams.getWindowState();
         mimeTypes = markupParams.getMimeTypes();
      }
      else if (requestData instanceof PerformBlockingInteractionRequest)
      {
         portletHandle = ((PerformBlockingInteractionRequest) requestData).getPortletContext().getPortletHandle();
         IMarkupParams markupParams = ((PerformBlockingInteractionRequest) requestData).getMarkupParams();
         if (markupParams == null)
         {
            return true;
         }
         windowState = markupParams.getWindowState();
         mimeTypes = markupParams.getMimeTypes();
      }
      else
      {
         return true;
      }

      CustomizationServiceAdapter adapter = CustomizationServiceAdapter.Factory.getAdapter();
      // Repository descriptors are keyed by the primordial handle, which the adapter derives from
      // the consumer's handle.
      String realHandle = adapter.getPrimordialPortletHandle(portletHandle, null);
      PortletDescriptor portletDescriptor = PortletRepository.getInstance().find(realHandle);
      boolean isWindowStateSupported = false;
      // When no descriptor is found the flag stays false and the request fails as an unsupported
      // window state.
      if (portletDescriptor != null)
      {
         // The first mime type that allows the state ends the search; for example text/xml then
         // text/html succeeds on the second pass if only text/html declares the state.
         for (String mimeType : mimeTypes)
         {
            isWindowStateSupported = portletDescriptor.isWindowStateSupported(mimeType, windowState);
            if (isWindowStateSupported)
            {
               break;
            }
         }
         if (!isWindowStateSupported)
         {
            // Falls back to the overload that takes no mime type when none of the requested types
            // matched.
            isWindowStateSupported = portletDescriptor.isWindowStateSupported(windowState);
         }
      }
      if (!isWindowStateSupported)
      {
         // Joins the requested mime types with single spaces for the fault text, leaving a
         // trailing space; an empty list gives "".
         String mimeType = "";
         for (String type : mimeTypes)
         {
            mimeType += type + " ";
         }
         throw new UnsupportedWindowStateException(producerFormatter.unsupportedWindowState(portletHandle, windowState,
               mimeType));
      }
      return true;
   }
}
