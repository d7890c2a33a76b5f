// Stand-in for the portal framework's versioning XML reader (host code, not part of this project).
package com.bea.p13n.util;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * Reads XML with older namespaces replaced by current ones, so a document written against an
 * older schema parses as the current one. The map goes from old namespace URI to new.
 */
public class VersioningXMLStreamReader extends StreamReaderDelegate
{
    private final Map<String, String> versionMap;

    public VersioningXMLStreamReader(XMLStreamReader reader, Map<String, String> versionMap)
    {
        super(reader);
        this.versionMap = versionMap;
    }

    private String map(String uri)
    {
        String mapped = uri == null ? null : versionMap.get(uri);
        return mapped != null ? mapped : uri;
    }

    private QName map(QName name)
    {
        String uri = map(name.getNamespaceURI());
        return uri.equals(name.getNamespaceURI()) ? name : new QName(uri, name.getLocalPart(), name.getPrefix());
    }

    public String getNamespaceURI()
    {
        return map(super.getNamespaceURI());
    }

    public String getNamespaceURI(int index)
    {
        return map(super.getNamespaceURI(index));
    }

    public String getNamespaceURI(String prefix)
    {
        return map(super.getNamespaceURI(prefix));
    }

    public String getAttributeNamespace(int index)
    {
        return map(super.getAttributeNamespace(index));
    }

    public QName getName()
    {
        return map(super.getName());
    }

    public QName getAttributeName(int index)
    {
        return map(super.getAttributeName(index));
    }
}
