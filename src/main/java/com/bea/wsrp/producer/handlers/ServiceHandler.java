/*
 * Defines the contract between the producer endpoint and its operation handlers.
 * getSupportedOperations tells the endpoint which body QNames to route to a handler. service reads
 * the parsed request message and writes the result into the response message, using the invocation
 * type to know how the call arrived.
 */
package com.bea.wsrp.producer.handlers;

import com.bea.wsrp.transport.soap.Message;
import com.bea.wsrp.transport.soap.MessageException;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

/**
 * A handler for one group of WSRP operations. The endpoint registers it under each operation it
 * supports and hands it every request whose body element has one of those QNames.
 */
public interface ServiceHandler
{
  /**
   * How a request reached the producer: a remote SOAP call, an in-process consumer (local proxy),
   * or a remote call whose markup goes back as a MIME attachment.
   */
  enum InvocationType
  {
    DEFAULT, LOCAL, MIME
  }

  /**
   * Receives the web application's servlet context; a ServletException reports that the handler
   * could not be set up.
   */
  void init(ServletContext servletContext) throws ServletException;

  /** The body element QNames this handler serves. */
  QName[] getSupportedOperations();

  /** Serves one request, writing the response body (or a fault) into responseMessage. */
  void service(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext,
               InvocationType invocationType, Message requestMessage, Message responseMessage)
    throws IOException, MessageException;
}
