/*
 * Contract for writing a WSDL document to an HTTP response; WsdlGenerator delegates to whichever
 * implementation it holds, DefaultWsdlSource by default.
 */
package com.bea.wsrp.producer.wsdl;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WsdlSource {
    public void writeWsdl(HttpServletRequest httpRequest, HttpServletResponse httpResponse, ServletContext servletContext)
            throws IOException,
            javax.servlet.ServletException;
}
