// Stand-in for the portal framework's host and port record (host code, not part of this project).
package com.bea.netuix.servlets.util;

/** The host names and ports under which the server answers plain and secure requests. */
public class DomainPortInfo
{
    public String domain;
    public String httpsDomain;
    public int port;
    public int securePort;

    public DomainPortInfo(String domain, int port, String httpsDomain, int securePort)
    {
        this.domain = domain;
        this.port = port;
        this.httpsDomain = httpsDomain;
        this.securePort = securePort;
    }
}
