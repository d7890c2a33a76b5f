/*
 * A single-method contract: implementers get the servlet context and report a failed redeploy by
 * throwing ServletException.
 */
package com.bea.wsrp.producer.handlers;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Something that must bring its deployment up to date (for example after the web application's
 * files changed) before it serves a request.
 */
public interface Deployable
{
  void ensureRedeploy(ServletContext servletContext) throws ServletException;
}
