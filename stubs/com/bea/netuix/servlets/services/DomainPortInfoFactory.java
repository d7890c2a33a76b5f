// Stand-in for the portal framework's host and port lookup (host code, not part of this project).
package com.bea.netuix.servlets.services;

import com.bea.netuix.servlets.util.DomainPortInfo;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Builds {@link DomainPortInfo}. The plain and secure ports come from the system properties
 * {@code wsrp.http.port} and {@code wsrp.https.port} (or, for the port of a request, the request
 * itself); the host names from {@code wsrp.http.host} / {@code wsrp.https.host}, else the given host.
 */
public class DomainPortInfoFactory
{
    private static final DomainPortInfoFactory INSTANCE = new DomainPortInfoFactory();

    public static DomainPortInfoFactory getDomainPortInfoFactory()
    {
        return INSTANCE;
    }

    /** Info for a request: its host, and its port for its own scheme. */
    public DomainPortInfo createDomainPortInfo(HttpServletRequest request)
    {
        DomainPortInfo info = create(request.getServerName());
        if (request.isSecure())
            info.securePort = Integer.getInteger("wsrp.https.port", request.getServerPort());
        else
            info.port = Integer.getInteger("wsrp.http.port", request.getServerPort());
        return info;
    }

    /** Info for a web application reached under the given host. */
    public DomainPortInfo createDomainPortInfo(ServletContext servletContext, String host)
    {
        return create(host);
    }

    private static DomainPortInfo create(String host)
    {
        int port = Integer.getInteger("wsrp.http.port", 8080);
        return new DomainPortInfo(System.getProperty("wsrp.http.host", host), port,
            System.getProperty("wsrp.https.host", host), Integer.getInteger("wsrp.https.port", port + 1));
    }
}
