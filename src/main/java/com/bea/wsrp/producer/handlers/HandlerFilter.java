/*
 * A filter gets the operation QName, the servlet request and response, the servlet context and the
 * already parsed request object. The filters shown test that object with instanceof and return
 * true for request types they do not check.
 */
package com.bea.wsrp.producer.handlers;

import com.bea.wsrp.faults.TransportException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

/**
 * A check run on a parsed request before its handler serves it. A filter passes by returning
 * true and refuses by throwing the WSRP fault to send back.
 */
public interface HandlerFilter
{
  boolean doFilter(QName serviceName, HttpServletRequest request, HttpServletResponse response,
                   ServletContext servletContext, Object requestData)
    throws TransportException;
}
