/*
 * Checks only getMarkup and performBlockingInteraction requests; other types pass. The producer's
 * locale strings come from ProducerConfig and are compared by language only. The requested locales
 * are tried in order until one matches, and if none does, an UnsupportedLocaleException names the
 * portlet and every requested locale.
 */
package com.bea.wsrp.producer.handlers.markup;

import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionRequest;
import com.bea.wsrp.faults.TransportException;
import com.bea.wsrp.faults.UnsupportedLocaleException;
import com.bea.wsrp.model.markup.IMarkupParams;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.handlers.HandlerFilter;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;

import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

/**
 * Refuses a markup request when none of the consumer's locales shares a language with the
 * producer's supported locales ("en-US" matches "en" and "en-GB"). A request without locales, or
 * a producer without a locale list, passes.
 */
public class SupportedLocaleFilter implements HandlerFilter
{
   private static final ProducerExceptionTextFormatter formatter = ProducerExceptionTextFormatter.getInstance();

   public boolean doFilter(QName serviceName, HttpServletRequest request, HttpServletResponse response,
         ServletContext servletContext, Object requestData) throws TransportException
   {
      IMarkupParams markupParams;
      String portletHandle;
      if (requestData instanceof GetMarkupRequest)
      {
         markupParams = ((GetMarkupRequest) requestData).getMarkupParams();
         portletHandle = ((GetMarkupRequest) requestData).getPortletContext().getPortletHandle();
      }
      else if (requestData instanceof PerformBlockingInteractionRequest)
      {
         markupParams = ((PerformBlockingInteractionRequest) requestData).getMarkupParams();
         portletHandle = ((PerformBlockingInteractionRequest) requestData).getPortletContext().getPortletHandle();
      }
      else
      {
         return true;
      }
      // The portlet handle is read before this check so that the fault text can name the portlet.
      String[] supported = ProducerConfig.getInstance(servletContext).getSupportedLocales();
      List<Locale> requested = markupParams == null ? null : markupParams.getLocales();
      if (requested == null || requested.isEmpty() || supported == null || supported.length == 0)
      {
         return true;
      }
      // Collects each requested locale that found no match. Any match returns at once, so by the
      // throw it holds all of them, e.g. requested fr_FR and de_CH against supported "en-US" gives
      // "fr_FR de_CH", in Locale.toString form.
      StringBuilder names = new StringBuilder();
      for (Locale locale : requested)
      {
         for (String s : supported)
         {
            // Case is ignored, so a configured "EN" matches Locale's lowercase "en".
            if (language(s).equalsIgnoreCase(locale.getLanguage()))
            {
               return true;
            }
         }
         names.append(locale).append(' ');
      }
      throw new UnsupportedLocaleException(formatter.unsupportedLocale(portletHandle, names.toString().trim()));
   }

   /** The language part of "en-US" or "en_US". */
   private static String language(String locale)
   {
      // A hyphen wins over an underscore when both appear, and with neither the whole string is
      // the language, e.g. "en-US" gives "en", "pt_BR" gives "pt" and "de" stays "de".
      int i = locale.indexOf('-') >= 0 ? locale.indexOf('-') : locale.indexOf('_');
      return i < 0 ? locale : locale.substring(0, i);
   }
}
