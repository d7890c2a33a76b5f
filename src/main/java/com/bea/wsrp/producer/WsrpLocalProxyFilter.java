package com.bea.wsrp.producer;

import com.bea.wsrp.logging.DefaultMessageLogger;
import com.bea.wsrp.logging.MessageLogger;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.proxy.LocalProxyPayload;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends requests that carry a LocalProxyPayload in the "_PAYLOAD_" attribute straight to the
 * producer's local-proxy processing, skipping the rest of the filter chain.
 */
public final class WsrpLocalProxyFilter implements Filter
{
    private ServletContext servletContext;

    // message logger utility
    private MessageLogger logger = new DefaultMessageLogger();

    public void init(FilterConfig filterConfig) throws ServletException
    {
        servletContext = filterConfig.getServletContext();
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException
    {
        ProducerConfig producerConfig = ProducerConfig.getInstance(servletContext);
        // Resolved before the config check because both branches use it. It is null when the
        // response is not HTTP.
        HttpServletResponse httpResponse = getHttpServletResponse(response);
        // When the producer config is missing or disabled, the chain is never continued: HTTP
        // responses get 404 and non-HTTP responses get no output.
        if (producerConfig != null && producerConfig.isEnabled())
        {
            Object localProxyPayload = request.getAttribute("_PAYLOAD_");
            if (localProxyPayload instanceof LocalProxyPayload)
            {
                HttpServletRequest httpRequest = getHttpServletRequest(request);
                if (httpRequest != null && httpResponse != null)
                {
                    WsrpServer.processLocalProxyRequest(servletContext, httpRequest, httpResponse, (LocalProxyPayload) localProxyPayload, logger);
                    // Return without continuing the chain, because the reply travels back on the
                    // request's "_PAYLOAD_" attribute set by processLocalProxyRequest.
                    return;
                }
            }
            // Requests without a payload, or that are not HTTP, go down the chain unchanged.
            filterChain.doFilter(request, response);
        }
        else
        // producer missing or disabled: not found
        {
            if (httpResponse != null)
            {
                httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }

    private HttpServletRequest getHttpServletRequest(ServletRequest request)
    {
        HttpServletRequest httpRequest = null;
        if (request instanceof HttpServletRequest)
        {
            httpRequest = (HttpServletRequest) request;
        }
        return httpRequest;
    }

    private HttpServletResponse getHttpServletResponse(ServletResponse response)
    {
        HttpServletResponse httpResponse = null;
        if (response instanceof HttpServletResponse)
        {
            httpResponse = (HttpServletResponse) response;
        }
        return httpResponse;
    }

    public void destroy()
    {
        servletContext = null;
    }
}
