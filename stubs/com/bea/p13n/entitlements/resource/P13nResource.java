// Stand-in for the portal framework's secured resource name (host code, not part of this project).
package com.bea.p13n.entitlements.resource;

/** Names a resource of one web application of an enterprise application, e.g. its credential aliases. */
public class P13nResource
{
    private final String application;
    private final String webApp;
    private final String resourceType;

    public P13nResource(String application, String webApp, String resourceType)
    {
        this.application = application;
        this.webApp = webApp;
        this.resourceType = resourceType;
    }

    public String toString()
    {
        return application + "/" + webApp + "/" + resourceType;
    }
}
