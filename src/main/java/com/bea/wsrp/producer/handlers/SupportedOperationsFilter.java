/*
 * Keeps a fixed list of operation QNames and passes a request only when its service name is on
 * that list. Any other request gets an OperationFailedException with a localized message naming
 * the operation.
 */
package com.bea.wsrp.producer.handlers;

import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.faults.TransportException;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;

import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

/**
 * Refuses any operation not in the list it was built with. Built with no list, it refuses every
 * operation, which is how a switched-off service answers.
 */
public class SupportedOperationsFilter
  implements HandlerFilter
{
  private static final ProducerExceptionTextFormatter formatter = ProducerExceptionTextFormatter.getInstance();

  private final List<QName> operations;

  public SupportedOperationsFilter(QName[] operations)
  {
    // Cloning the array keeps later changes to the caller's array out of this list. A null array
    // throws NullPointerException here.
    this.operations = Arrays.asList(operations.clone());
  }

  public SupportedOperationsFilter()
  {
    // With an empty list, contains is always false, so every request fails.
    this(new QName[0]);
  }

  public boolean doFilter(QName serviceName, HttpServletRequest request, HttpServletResponse response,
                          ServletContext servletContext, Object requestData)
    throws TransportException
  {
    // QName equality compares the namespace URI and local part but not the prefix, so the same
    // operation written with another prefix still matches.
    if (!operations.contains(serviceName))
    {
      throw new OperationFailedException(formatter.unsupportedOperation(serviceName));
    }
    return true;
  }
}
