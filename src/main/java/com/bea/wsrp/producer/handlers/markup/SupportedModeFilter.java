/*
 * Rejects markup and blocking-interaction requests whose portlet mode the target portlet does not
 * declare. doFilter reads the portlet handle, mode and mime types from the request and maps the
 * handle through the customization adapter. It then looks up the descriptor in the portlet
 * repository. The mode is accepted if any requested mime type supports it, or else if the
 * descriptor's single-argument check does; otherwise UnsupportedModeException is thrown. Other
 * request types, and requests without markup params, pass through.
 */
package com.bea.wsrp.producer.handlers.markup;

import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionRequest;
import com.bea.wsrp.faults.TransportException;
import com.bea.wsrp.faults.UnsupportedModeException;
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
 * Checks whether mode is supported or not
 * 
 */
public class SupportedModeFilter implements HandlerFilter
{
   private static final ProducerExceptionTextFormatter producerFormatter = new ProducerExceptionTextFormatter();

   public boolean doFilter(QName serviceName, HttpServletRequest request, HttpServletResponse response,
         ServletContext servletContext, Object requestData) throws TransportException
   {

      String portletHandle = null;
      String mode = null;
      List<String> mimeTypes = null;
      if (requestData instanceof GetMarkupRequest)
      {
         portletHandle = ((GetMarkupRequest) requestData).getPortletContext().getPortletHandle();
         IMarkupParams markupParams = ((GetMarkupRequest) requestData).getMarkupParams();
         // Without markup params there is no mode to check, so the request is let through rather
         // than rejected.
         if (markupParams == null)
         {
            return true;
         }
         mode = markupParams.getMode();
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
         mode = markupParams.getMode();
         mimeTypes = markupParams.getMimeTypes();
      }
      else
      {
         return true;
      }

      CustomizationServiceAdapter adapter = CustomizationServiceAdapter.Factory.getAdapter();
      // The descriptor is looked up under the primordial handle the adapter returns, not under the
      // handle the consumer sent.
      String realHandle = adapter.getPrimordialPortletHandle(portletHandle, null);

      PortletDescriptor portletDescriptor = PortletRepository.getInstance().find(realHandle);
      boolean isModeSupported = false;
      // An unknown handle leaves isModeSupported false, so a missing descriptor is reported as an
      // unsupported mode.
      if (portletDescriptor != null)
      {
         // Stops at the first mime type that supports the mode; with text/html then text/xml, a
         // mode declared only for text/xml is found on the second pass.
         for (String mimeType : mimeTypes)
         {
            isModeSupported = portletDescriptor.isModeSupported(mimeType, mode);
            if (isModeSupported)
            {
               break;
            }
         }
         if (!isModeSupported)
         {
            // Checks if mode is in default mimetype
            isModeSupported = portletDescriptor.isModeSupported(mode);
         }
      }
      if (!isModeSupported)
      {
         // Builds a space-separated list for the message; text/html and text/xml give "text/html
         // text/xml " with a trailing space.
         String mimeType = "";
         for (String type : mimeTypes)
         {
            mimeType += type + " ";
         }
         // The fault names the handle the consumer sent, not the primordial one.
         throw new UnsupportedModeException(producerFormatter.unsupportedMode(portletHandle, mode, mimeType));
      }
      return true;
   }
}
