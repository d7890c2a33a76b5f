/*
 * Checks that the portlet named in a markup or portlet-management request exists and may be used
 * under the caller's registration. Nine request types are recognised by instanceof, and any other
 * type passes unchecked. The local handle is resolved through the customization adapter and looked
 * up in the portlet repository. When a registration is present and the resolved handle differs
 * from the local one, the adapter must also confirm that the local handle is associated with that
 * registration. Failures are thrown as WSRP faults, never returned as false.
 */
package com.bea.wsrp.producer.handlers;

import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.bind.markup.GetRenderDependenciesRequest;
import com.bea.wsrp.bind.markup.HandleEventsRequest;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionRequest;
import com.bea.wsrp.bind.portletManagement.ClonePortletRequest;
import com.bea.wsrp.bind.portletManagement.GetPortletDescriptionRequest;
import com.bea.wsrp.bind.portletManagement.GetPortletPropertiesRequest;
import com.bea.wsrp.bind.portletManagement.GetPortletPropertyDescriptionRequest;
import com.bea.wsrp.bind.portletManagement.SetPortletPropertiesRequest;
import com.bea.wsrp.faults.AccessDeniedException;
import com.bea.wsrp.faults.InvalidHandleException;
import com.bea.wsrp.faults.TransportException;
import com.bea.wsrp.model.IMutableRegistrationContext;
import com.bea.wsrp.model.IPortletContext;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.handlers.management.CustomizationServiceAdapter;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.producer.loader.PortletRepository;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

public class PortletHandleFilter
  implements HandlerFilter
{
  /**
   * Shared, stateless source of localized fault texts for all calls.
   */
  private static final ProducerExceptionTextFormatter formatter = new ProducerExceptionTextFormatter();

  public boolean doFilter(QName serviceName, HttpServletRequest servletRequest, HttpServletResponse servletResponse, ServletContext servletContext, Object requestData)
    throws TransportException
  {
    // Every matched branch below assigns both contexts from the same request object. Only the cast
    // differs.
    IPortletContext context;
    IMutableRegistrationContext regContext;
    if (requestData instanceof GetMarkupRequest)
    {
      context = ((GetMarkupRequest) requestData).getPortletContext();
      regContext = ((GetMarkupRequest) requestData).getRegistrationContext();
    }
    else if (requestData instanceof HandleEventsRequest)
    {
      context = ((HandleEventsRequest) requestData).getPortletContext();
      regContext = ((HandleEventsRequest) requestData).getRegistrationContext();
    }
    else if (requestData instanceof GetRenderDependenciesRequest)
    {
      context = ((GetRenderDependenciesRequest) requestData).getPortletContext();
      regContext = ((GetRenderDependenciesRequest) requestData).getRegistrationContext();
    }
    else if (requestData instanceof PerformBlockingInteractionRequest)
    {
      context = ((PerformBlockingInteractionRequest) requestData).getPortletContext();
      regContext = ((PerformBlockingInteractionRequest) requestData).getRegistrationContext();
    }
    else if (requestData instanceof GetPortletDescriptionRequest)
    {
      context = ((GetPortletDescriptionRequest) requestData).getPortletContext();
      regContext = ((GetPortletDescriptionRequest) requestData).getRegistrationContext();
    }
    else if (requestData instanceof ClonePortletRequest)
    {
      context = ((ClonePortletRequest) requestData).getPortletContext();
      regContext = ((ClonePortletRequest) requestData).getRegistrationContext();
    }
    else if (requestData instanceof SetPortletPropertiesRequest)
    {
      context = ((SetPortletPropertiesRequest) requestData).getPortletContext();
      regContext = ((SetPortletPropertiesRequest) requestData).getRegistrationContext();
    }
    else if (requestData instanceof GetPortletPropertiesRequest)
    {
      context = ((GetPortletPropertiesRequest) requestData).getPortletContext();
      regContext = ((GetPortletPropertiesRequest) requestData).getRegistrationContext();
    }
    else if (requestData instanceof GetPortletPropertyDescriptionRequest)
    {
      context = ((GetPortletPropertyDescriptionRequest) requestData).getPortletContext();
      regContext = ((GetPortletPropertyDescriptionRequest) requestData).getRegistrationContext();
    }
    else
    {
      // Requests of any other type carry no portlet handle to check, so they pass.
      return true;
    }

    String localPortletHandle = context.getPortletHandle();

    // Null and empty handles both count as missing and fail before any lookup is made.
    if (localPortletHandle == null || localPortletHandle.length() == 0)
    {
      throw new InvalidHandleException(formatter.missingPortletHandle());
    }

    // Stays null when the registration context is absent or nil, and a null value turns off the
    // association check below.
    String registrationHandle = null;
    if (regContext != null && !regContext.isNil())
    {
      registrationHandle = regContext.getRegistrationHandle();
    }

    CustomizationServiceAdapter adapter = CustomizationServiceAdapter.Factory.getAdapter();
    // Resolves the local handle to the handle the repository knows. When the two are equal, the
    // local handle names a repository portlet directly.
    String realHandle = adapter.getPrimordialPortletHandle(localPortletHandle, registrationHandle);
    PortletRepository repository = PortletRepository.getInstance();
    // A null descriptor means no portlet exists for the resolved handle. The fault still reports
    // the local handle the consumer sent.
    PortletDescriptor portletDescriptor = repository.find(realHandle);
    if (portletDescriptor == null)
    {
      throw new AccessDeniedException(formatter.accessDenied("portlet", localPortletHandle));
    }
    else if (registrationHandle != null && !realHandle.equals(localPortletHandle)
             && !adapter.isPortletAssociated(registrationHandle, localPortletHandle))
    {
      // Reached only with a registration and a local handle that differs from its resolved one.
      // For example, local "h2" resolving to "h1" under registration "5" passes only if the
      // adapter associates "h2" with "5". Handles equal to their resolved form, and requests
      // without a registration, skip this check.
      throw new AccessDeniedException(formatter.accessDenied("portlet", localPortletHandle));
    }
    else
    {
      // Both the existence check and, where it applies, the association check have passed.
      return true;
    }
  }
}
