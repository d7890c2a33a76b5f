// Stand-in for the application server's WSDL port description (host code, not part of this project).
package weblogic.wsee.wsdl;

import javax.xml.namespace.QName;

/**
 * A port as the WSDL names it.
 */
public class WsdlPort
{
    private final QName name;

    public WsdlPort(QName name)
    {
        this.name = name;
    }

    public QName getName()
    {
        return name;
    }
}
