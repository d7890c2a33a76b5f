/*
 * Wraps a servlet request and overrides the four parameter accessors so that it reports no
 * parameters at all. Every other call still goes to the wrapped request.
 */
package com.bea.wsrp.producer.handlers;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request that shows no parameters, so the SOAP request's own query or form parameters never
 * reach the portlet code a management operation runs.
 */
public class NoParamServletRequest
  extends HttpServletRequestWrapper
{
  public NoParamServletRequest(HttpServletRequest request)
  {
    super(request);
  }

  public String getParameter(String name)
  {
    // Null is the servlet API's answer for an absent parameter, so every name looks unset.
    return null;
  }

  public Map getParameterMap()
  {
    // Collections.EMPTY_MAP is immutable, so callers cannot add parameters through it.
    return Collections.EMPTY_MAP;
  }

  public Enumeration getParameterNames()
  {
    return Collections.enumeration(Collections.EMPTY_LIST);
  }

  public String[] getParameterValues(String name)
  {
    return null;
  }
}
