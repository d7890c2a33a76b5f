/*
 * Unmarshalls a SOAP request body into an object, runs the subclass's pre-invoke filters over it,
 * then calls the subclass's doService. doService runs only when the response message has no SOAP
 * part or no body content after filtering. A filter that throws is caught in preprocess, logged,
 * and turned into an HTTP 500 status plus a SOAP fault on the response message. Subclasses supply
 * the filter list and the operation itself.
 */
package com.bea.wsrp.producer.handlers;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.bind.Unmarshaller;
import com.bea.wsrp.transport.soap.Message;
import com.bea.wsrp.transport.soap.MessageException;
import com.bea.wsrp.util.Constants;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

public abstract class AbstractServiceHandler
  implements ServiceHandler
{
  private static final Debug debug = Debug.getInstance(AbstractServiceHandler.class);

  /**
   * Called once per service call from preprocess. A null array would throw inside the try there
   * and be reported as a fault.
   */
  public abstract HandlerFilter[] getPreInvokeFilters(ServletContext servletContext);

  public void service(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, ServiceHandler.InvocationType invocationType, Message requestMessage, Message responseMessage)
    throws IOException, MessageException
  {
    // The unmarshaller is chosen by the QName of the body, so each request type gets its own
    // binding.
    Unmarshaller unmarshaller = Unmarshaller.Factory.getInstance(requestMessage.getSoapPart().getBodyType());

    Object parsedRequest = unmarshaller.unmarshall(requestMessage.getSoapPart().getBodyContentAsElement());

    // preprocess must run before the check below, because it is the step that can write a fault
    // into responseMessage.
    preprocess(request, response, servletContext, invocationType, requestMessage, parsedRequest, responseMessage);

    // A body already present, such as a fault set by preprocess, means the operation itself is
    // skipped.
    if ((responseMessage.getSoapPart() == null) || (responseMessage.getSoapPart().getBodyContentAsElement() == null))
    {
      doService(request, response, servletContext, invocationType, requestMessage, parsedRequest, responseMessage);
    }
  }

  /**
   * Receives the request already unmarshalled and runs only when no response body exists after
   * preprocess.
   */
  public abstract void doService(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, ServiceHandler.InvocationType invocationType, Message requestMessage, Object parsedRequest, Message responseMessage)
    throws MessageException;

  protected void preprocess(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, ServiceHandler.InvocationType invocationType, Message message, Object parsed, Message responseMessage)
    throws MessageException
  {
    try
    {
      // Filters run in array order. The boolean each one returns is ignored, so only a throw stops
      // the chain.
      for (HandlerFilter filter : getPreInvokeFilters(servletContext))
      {
        filter.doFilter(message.getSoapPart().getBodyType(), request, response, servletContext, parsed);
      }
    }
    catch (Throwable t)
    {
      // Any Throwable ends the loop here, so filters after the failing one are not run.
      debug.out(t);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

      // use the WSRP namespace that matches the namespace of the incoming request for the fault response
      QName requestType = message.getSoapPart().getBodyType();
      String requestNS = requestType.getNamespaceURI();
      String namespace = (String) Constants.Namespaces.PARENT_NS_TO_WSRP_NS.get(requestNS);

      // If the request namespace has no entry in the map, the fault uses the request namespace
      // unchanged.
      if (namespace == null)
      {
        namespace = requestNS;
      }

      // The throwable's message becomes the fault text, and the throwable itself is passed along
      // with the chosen namespace.
      responseMessage.getSoapPart().setFault(t.getMessage(), namespace, t);
    }
  }
}
