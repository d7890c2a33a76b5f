/*
 * Entry point for serving the producer WSDL: a lazily created singleton that forwards each request
 * to a pluggable WsdlSource. It uses DefaultWsdlSource unless setWsdlSource swaps in another
 * source. The public placeholder constants and reference group name are what DefaultWsdlSource
 * substitutes and looks up when it builds endpoint URLs.
 */
package com.bea.wsrp.producer.wsdl;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WsdlGenerator

{
    private final static Debug debug = Debug.getInstance(WsdlGenerator.class);
    private final static ProducerExceptionTextFormatter formatter = new ProducerExceptionTextFormatter();
    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static WsdlGenerator instance = null;
    private WsdlSource staticWsdlSource;
    private WsdlSource wsdlSource;

    public static final String URL_SCHEME = "{url:scheme}";
    public static final String URL_DOMAIN = "{url:domain}";
    public static final String URL_PORT = "{url:port}";
    public static final String URL_CONTEXT_PATH = "{url:contextPath}";
    public static final String URL_PATH = "{url:path}";
    public static final String URL_SECURE_PORT = "{url:securePort}";
    public static final String REF_GROUP_NAME = "wsrp-producer-wsdl-url-templates";

    private WsdlGenerator() {

        // Both fields start with the same DefaultWsdlSource; setWsdlSource changes only
        // wsdlSource, so staticWsdlSource keeps the default.
        staticWsdlSource = wsdlSource = new DefaultWsdlSource();
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public synchronized static WsdlGenerator getInstance() {
        if (instance == null) {
            instance = new WsdlGenerator();
        }
        return instance;
    }


    public void getProducerWsdl(HttpServletRequest httpRequest, HttpServletResponse httpResponse, ServletContext servletContext) throws IOException, javax.servlet.ServletException {
    	wsdlSource.writeWsdl(httpRequest, httpResponse, servletContext);
    }

    /**
     * The null check runs only when assertions are enabled; the new source is used by every later
     * getProducerWsdl call.
     */
    public void setWsdlSource( WsdlSource wsdlSource ) {
	assert( wsdlSource != null );
	this.wsdlSource = wsdlSource;
    } 

}
