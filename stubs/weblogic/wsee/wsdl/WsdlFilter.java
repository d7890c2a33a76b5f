// Stand-in for the application server's WSDL publishing filter (host code, not part of this project).
package weblogic.wsee.wsdl;

import javax.xml.namespace.QName;

/**
 * Lets a service change the WSDL it publishes: drop ports and message parts, rewrite addresses.
 */
public interface WsdlFilter
{
    boolean isPortSupported(QName portName);

    boolean isMessagePartSupported(QName messageName, String partName);

    String rewritePortUrl(QName portName, String protocol, String host, String listenPort, String serviceUri,
                          String origUrl);
}
