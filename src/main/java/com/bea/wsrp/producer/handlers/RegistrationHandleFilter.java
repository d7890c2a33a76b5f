/*
 * Rejects requests whose registration handle is missing, non-numeric or unknown, but only when the
 * producer configuration requires registration. The register operation and any request that is not
 * a registration context holder pass untouched. The handle is parsed to an int and checked with
 * the consumer registration adapter. Failures are thrown as InvalidRegistrationException, and
 * every path that does not throw returns true.
 */
package com.bea.wsrp.producer.handlers;

import com.bea.wsrp.bind.IRegistrationContextHolder;
import com.bea.wsrp.faults.InvalidRegistrationException;
import com.bea.wsrp.faults.TransportException;
import com.bea.wsrp.model.IMutableRegistrationContext;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.handlers.registration.ConsumerRegistrationServiceAdapter;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

public class RegistrationHandleFilter
  implements HandlerFilter
{
  private static final ProducerExceptionTextFormatter formatter = new ProducerExceptionTextFormatter();

  public boolean doFilter(QName serviceName, HttpServletRequest servletRequest, HttpServletResponse servletResponse, ServletContext servletContext, Object requestData)
    throws TransportException
  {
    // When registration is not required, the filter accepts everything.
    if (ProducerConfig.getInstance(servletContext).getRequiresRegistration())
    {
      String localPart = serviceName.getLocalPart();
      // The register operation is matched by its local name alone, whatever its namespace.
      if ("register".equals(localPart))
        return true;

      if (requestData instanceof IRegistrationContextHolder)
      {
        IMutableRegistrationContext registrationContext = ((IRegistrationContextHolder) requestData).getRegistrationContext();
        // a missing registration context is reported as a missing registration handle
        String registrationHandle = registrationContext == null ? null : registrationContext.getRegistrationHandle();

        // Only null counts as missing. An empty string fails the parse below and is reported as an
        // invalid handle instead.
        if (null == registrationHandle)
        {
          throw new InvalidRegistrationException(formatter.missingRegistrationHandle());
        }
        ConsumerRegistrationServiceAdapter adapter = ConsumerRegistrationServiceAdapter.Factory.getAdapter();

        int key;
        try
        {
          // For example, "17" becomes key 17, while "x17" or a value beyond the int range throws.
          key = Integer.parseInt(registrationHandle);
        }
        catch (NumberFormatException nfe)
        {
          throw new InvalidRegistrationException(formatter.invalidRegistrationHandle(registrationHandle), nfe);
        }

        boolean isRegistered = adapter.isRegistered(key);

        // Only a handle the adapter reports as registered lets the request through.
        if (isRegistered)
        {
          return true;
        }
        else
        {
          throw new InvalidRegistrationException(formatter.invalidRegistrationHandle(registrationHandle));
        }
      }
      else
        return true;
    }
    else
    {
      return true;
    }
  }
}
