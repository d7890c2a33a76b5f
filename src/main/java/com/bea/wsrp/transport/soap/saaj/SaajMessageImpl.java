/*
 * Adapts a SAAJ SOAPMessage to the Message interface. The inner SaajSoapPart reads and rewrites
 * the SOAP body through the DOM that SAAJ exposes. Attachments are filled by a WriterDataSource,
 * which runs its writer only when the part's content is first read. Both getSaajMessage and
 * writeTo call prepare first, so the charset from the Content-Type header is applied and
 * saveChanges refreshes the MIME headers before the message leaves. hasMoreAttachments and
 * getNextPart share one attachment iterator.
 */
package com.bea.wsrp.transport.soap.saaj;

import com.bea.wsrp.transport.soap.AttachmentWriter;
import com.bea.wsrp.transport.soap.BinaryPart;
import com.bea.wsrp.transport.soap.Message;
import com.bea.wsrp.transport.soap.MessageException;
import com.bea.wsrp.transport.soap.SoapPart;
import com.bea.wsrp.util.Constants;
import com.bea.wsrp.util.DomUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Message over a SAAJ SOAPMessage (SOAP 1.1). Attachments make it multipart/related; the
 * charset of a "Content-Type" MIME header set on it is the charset the envelope is written in.
 */
public class SaajMessageImpl implements Message
{
    /** Headers not copied to the HTTP response as they are: the content type is set apart. */
    private static final Set<String> NOT_COPIED = new HashSet<String>();

    /**
     * The names are lower case because writeTo lower-cases each header name before looking it up
     * here.
     */
    static
    {
        NOT_COPIED.add("content-type");
        NOT_COPIED.add("content-length");
        NOT_COPIED.add("accept");
    }

    private final SOAPMessage message;

    /**
     * A single inner instance is created per message, so every body change goes to this message's
     * SOAP part.
     */
    private final SoapPart soapPart = new SaajSoapPart();

    /**
     * Made on first use and never reset, so the attachments can be walked only once per wrapper.
     */
    private Iterator<?> attachments;

    public SaajMessageImpl(SOAPMessage message)
    {
        this.message = message;
    }

    /** The SAAJ message, with its charset and MIME headers brought up to date. */
    public SOAPMessage getSaajMessage() throws MessageException
    {
        // Without prepare, callers would get a message whose charset properties and MIME headers
        // do not reflect later changes.
        prepare();
        return message;
    }

    public SoapPart getSoapPart()
    {
        return soapPart;
    }

    public boolean isMime()
    {
        // Becomes true once createBinaryPart has added a part.
        return message.countAttachments() > 0;
    }

    public void setMimeHeader(String name, String value)
    {
        message.getMimeHeaders().setHeader(name, value);
    }

    public void addMimeHeader(String name, String value)
    {
        message.getMimeHeaders().addHeader(name, value);
    }

    public Map<String, List<String>> getMimeHeaders()
    {
        // Header names keep their case, and repeated headers are grouped under the name as first
        // seen.
        return toMap(message.getMimeHeaders().getAllHeaders(), false);
    }

    public List<String> getMimeHeaders(String name)
    {
        String[] values = message.getMimeHeaders().getHeader(name);
        // Returns null, not an empty list, when the header is absent.
        return values == null ? null : Arrays.asList(values);
    }

    public BinaryPart createBinaryPart(AttachmentWriter writer) throws MessageException
    {
        // The part is named as the WSDL's "markup" part of a multipart/related binding expects.
        AttachmentPart part = message.createAttachmentPart(new DataHandler(new WriterDataSource(writer)));
        // The id is wrapped in angle brackets, which SaajBinaryPart.getContentId strips again; the
        // random UUID keeps the ids of several parts distinct.
        part.setContentId("<markup=" + UUID.randomUUID() + "@wsrp>");
        message.addAttachmentPart(part);
        return new SaajBinaryPart(part);
    }

    public boolean hasMoreAttachments()
    {
        return attachments().hasNext();
    }

    public BinaryPart getNextPart()
    {
        // There is no check here, so call hasMoreAttachments first; the shared iterator fails once
        // it is exhausted.
        return new SaajBinaryPart((AttachmentPart) attachments().next());
    }

    public void writeTo(HttpServletResponse response) throws IOException, MessageException
    {
        // prepare runs first so the Content-Type read below is the one saveChanges recomputed.
        prepare();
        MimeHeaders headers = message.getMimeHeaders();
        // Names already copied in this loop; only the first value of a name replaces what the
        // response holds, and later values are appended.
        Set<String> set = new HashSet<String>();
        for (Iterator<?> i = headers.getAllHeaders(); i.hasNext();)
        {
            MimeHeader header = (MimeHeader) i.next();
            // Lower-casing makes "SOAPAction" and "soapaction" count as the same header for both
            // the filter and the set.
            String name = header.getName().toLowerCase();
            if (NOT_COPIED.contains(name))
                continue;
            // setHeader first drops values the response got elsewhere, so none is sent twice.
            if (set.add(name))
                response.setHeader(header.getName(), header.getValue());
            else
                response.addHeader(header.getName(), header.getValue());
        }
        // Only the first Content-Type value is used; it goes through setContentType so the
        // container also learns the charset.
        response.setContentType(headers.getHeader("Content-Type")[0]);
        try
        {
            // The attachments' writers run here, because their content is first read while the
            // message is written.
            message.writeTo(response.getOutputStream());
        }
        catch (SOAPException e)
        {
            throw new MessageException(e);
        }
    }

    public String toString()
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try
        {
            soapPart.prettyPrint(os);
        }
        catch (MessageException e)
        {
            // Falls back to the default identity string, so printing the message never throws.
            return super.toString();
        }
        return os.toString();
    }

    /** Takes the charset from the Content-Type header and recomputes the MIME headers. */
    private void prepare() throws MessageException
    {
        try
        {
            String[] type = message.getMimeHeaders().getHeader("Content-Type");
            // The charset is applied only to single-part messages. For example, "text/xml;
            // charset=UTF-8" with no attachments sets UTF-8; a multipart message keeps SAAJ's
            // defaults.
            if (type != null && message.countAttachments() == 0)
            {
                String charset = new ContentType(type[0]).getParameter("charset");
                if (charset != null)
                {
                    message.setProperty(SOAPMessage.CHARACTER_SET_ENCODING, charset);
                    // The XML declaration is turned on so the chosen encoding is also named inside
                    // the document.
                    message.setProperty(SOAPMessage.WRITE_XML_DECLARATION, "true");
                }
            }
            // Runs whether or not a charset was found, so the MIME headers are always recomputed.
            message.saveChanges();
        }
        catch (Exception e)
        {
            // Wraps both header parse errors from ContentType and SOAP errors.
            throw new MessageException(e);
        }
    }

    private Iterator<?> attachments()
    {
        if (attachments == null)
            attachments = message.getAttachments();
        return attachments;
    }

    private static Map<String, List<String>> toMap(Iterator<?> headers, boolean lowerCase)
    {
        // Keeps names in first-seen order; for example A:1, B:2, A:3 gives {A=[1, 3], B=[2]}.
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        while (headers.hasNext())
        {
            MimeHeader header = (MimeHeader) headers.next();
            // Attachment headers are lower-cased so callers can look them up by lower-case name;
            // message headers are not.
            String name = lowerCase ? header.getName().toLowerCase() : header.getName();
            List<String> values = map.get(name);
            if (values == null)
                map.put(name, values = new ArrayList<String>());
            values.add(header.getValue());
        }
        return map;
    }

    /** The SOAP part, read and changed through SAAJ's DOM. */
    private class SaajSoapPart implements SoapPart
    {
        public QName getBodyType() throws MessageException
        {
            Element element = getBodyContentAsElement();
            // The prefix is "" rather than null, because QName rejects a null prefix.
            return element == null ? null
                : new QName(element.getNamespaceURI(), element.getLocalName(), prefix(element));
        }

        public Element getBodyContentAsElement() throws MessageException
        {
            // Skips whitespace text and comments that come before the first element.
            for (Node node = body().getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (node instanceof Element)
                    return (Element) node;
            }
            return null;
        }

        public Element createBodyContent(String localName, String ns) throws MessageException
        {
            SOAPBody body = body();
            // Drops every existing child, so the body holds only the new element.
            body.removeContents();
            try
            {
                return body.addBodyElement(new QName(ns, localName, DomUtils.getPrefixForNamespace(ns)));
            }
            catch (SOAPException e)
            {
                throw new MessageException(e);
            }
        }

        public void setFault(String text, String ns, Throwable t) throws MessageException
        {
            QName code;
            // "Client" and "Server" become SOAP 1.1 envelope codes using the body's prefix; any
            // other ns is taken as a WSRP types namespace.
            if (Constants.Faults.Generic.CLIENT_FAULT.equals(ns) || Constants.Faults.Generic.SERVER_FAULT.equals(ns))
            {
                code = new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, ns, body().getPrefix());
            }
            else
            {
                String name = "OperationFailed";
                if (t instanceof com.bea.wsrp.faults.WsrpFault)
                {
                    // For example, a WsrpFault of class InvalidHandleException gives
                    // "InvalidHandle"; a class name without that suffix is used whole, and a null
                    // or non-WsrpFault throwable stays OperationFailed.
                    name = t.getClass().getSimpleName();
                    if (name.endsWith("Exception"))
                        name = name.substring(0, name.length() - "Exception".length());
                }
                // The prefix is always "wsrp", whatever ns is.
                code = new QName(ns, name, "wsrp");
            }
            setFault(text, code, t);
        }

        public void setFault(String text, QName code, Throwable t) throws MessageException
        {
            // QName never returns a null prefix, so an empty one means no prefix was given; the
            // producer's usual prefix for the namespace is filled in.
            if (code.getPrefix().length() == 0)
                code = new QName(code.getNamespaceURI(), code.getLocalPart(),
                                 DomUtils.getPrefixForNamespace(code.getNamespaceURI()));
            if (text == null)
                text = t != null ? t.toString() : code.getLocalPart();
            SOAPBody body = body();
            body.removeContents();
            try
            {
                SOAPFault fault = body.addFault(code, text);
                // WSRP faults also carry their fault element as the detail.
                if (!SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE.equals(code.getNamespaceURI()))
                    fault.addDetail().addDetailEntry(code);
            }
            catch (SOAPException e)
            {
                throw new MessageException(e);
            }
        }

        public void prettyPrint(OutputStream os) throws MessageException
        {
            try
            {
                // A new identity transformer is built on each call, so concurrent prints share
                // none.
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                // Sets a two-space indent through the Apache XSLT output property.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                // Prints the envelope, header included, but not the attachments.
                transformer.transform(new DOMSource(message.getSOAPPart().getEnvelope()), new StreamResult(os));
            }
            catch (Exception e)
            {
                throw new MessageException(e);
            }
        }

        private SOAPBody body() throws MessageException
        {
            try
            {
                return message.getSOAPBody();
            }
            catch (SOAPException e)
            {
                throw new MessageException(e);
            }
        }

        private String prefix(Element element)
        {
            return element.getPrefix() == null ? "" : element.getPrefix();
        }
    }

    /** An attachment of the SAAJ message. */
    private static class SaajBinaryPart implements BinaryPart
    {
        private final AttachmentPart part;

        SaajBinaryPart(AttachmentPart part)
        {
            this.part = part;
        }

        public Map<String, List<String>> getHeaders()
        {
            // Keys are lower-cased; see toMap.
            return toMap(part.getAllMimeHeaders(), true);
        }

        public InputStream getInputStream() throws MessageException
        {
            try
            {
                return part.getRawContent();
            }
            catch (SOAPException e)
            {
                throw new MessageException(e);
            }
        }

        public String getContentId()
        {
            String id = part.getContentId();
            // Strips one surrounding pair of angle brackets: "<markup=x@wsrp>" gives
            // "markup=x@wsrp". An id without both brackets, or null, is returned unchanged.
            return id != null && id.startsWith("<") && id.endsWith(">") ? id.substring(1, id.length() - 1) : id;
        }
    }

    /** Runs the writer once, when the content is first read, i.e. as the message is written. */
    private static class WriterDataSource implements DataSource
    {
        private final AttachmentWriter writer;

        /**
         * Null until the first read, and after that the writer's full output.
         */
        private byte[] content;

        WriterDataSource(AttachmentWriter writer)
        {
            this.writer = writer;
        }

        /**
         * Synchronized so concurrent first reads run the writer only once; every read gets a fresh
         * stream over the same bytes.
         */
        public synchronized InputStream getInputStream() throws IOException
        {
            if (content == null)
            {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // If the writer throws, content stays null and the next read runs it again.
                writer.write(os);
                content = os.toByteArray();
            }
            return new ByteArrayInputStream(content);
        }

        public OutputStream getOutputStream() throws IOException
        {
            throw new IOException("read-only");
        }

        public String getContentType()
        {
            return "application/octet-stream";
        }

        public String getName()
        {
            return "markup";
        }
    }
}
