// Stand-in for the host's JAXR-to-registry link: Scout's local transport aimed at the in-process jUDDI (host code, not part of this project).
package host.registry;

import java.net.URI;

import org.apache.juddi.registry.local.InquiryService;
import org.apache.juddi.registry.local.PublishService;
import org.apache.ws.scout.registry.RegistryException;
import org.apache.ws.scout.transport.LocalTransport;
import org.w3c.dom.Element;

/**
 * Scout transport ({@code scout.proxy.transportClass}) that hands each UDDI v2 request to the
 * registry started by {@link RegistryHost} in this JVM, whatever the http URL it is sent to: the
 * request's operation picks jUDDI's inquiry or publish service (JAXR clients may send inquiries
 * to the publish URL). Starts the registry if no one has.
 */
public class RegistryTransport extends LocalTransport
{
    static
    {
        // Scout loads its transport before its JAXB 2.1 context, whose optimized accessors cannot be
        // injected on Java 9+: turn them off first.
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
    }

    public Element send(Element request, URI endpoint) throws RegistryException
    {
        try
        {
            RegistryHost.start();
        }
        catch (Exception e)
        {
            throw new RegistryException(e);
        }
        String operation = request.getLocalName() != null ? request.getLocalName() : request.getNodeName();
        boolean inquiry = operation.startsWith("find_") || operation.startsWith("get_") && operation.contains("Detail");
        return super.send(request, URI.create(inquiry ? InquiryService.class.getName() + "#inquire"
                                                      : PublishService.class.getName() + "#publish"));
    }
}
