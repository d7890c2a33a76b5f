/*
 * Acts as a WSRP consumer inside the same web application. doGet fills a getMarkup SOAP envelope
 * with the requested portlet handle and hands it to the producer servlet through a request
 * attribute and a forward. It then reads the reply payload back from that same attribute. Markup
 * can come back two ways, written to the response stream or inside the reply's markupString, and
 * both are collected. The reply's Set-Cookie headers and the markup are then printed as plain
 * text.
 */
package samples;

import com.bea.wsrp.proxy.LocalProxyPayload;
import com.bea.wsrp.transport.soap.Message;
import com.bea.wsrp.transport.soap.MessageFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Example in-process consumer: GET local-consumer?portlet=HANDLE (default "struts") puts a
 * getMarkup message for the portlet in the request attribute "_PAYLOAD_", forwards to the
 * producer, and prints the Set-Cookie headers and the markup of the reply payload. With
 * rewrite-urls on, the producer streams the markup to the consumer's response instead of putting
 * it in the payload; this example catches that stream too.
 */
public class LocalConsumerServlet extends HttpServlet
{
    /**
     * The defaultTemplate's {wsrp-urlType} and {wsrp-navigationalState} tokens are filled in by
     * the producer when it writes portlet URLs, which then point back at this servlet.
     */
    private static final String GET_MARKUP =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v1=\"urn:oasis:names:tc:wsrp:v1:types\">"
            + "<soapenv:Body><v1:getMarkup><v1:portletContext><v1:portletHandle>%s</v1:portletHandle></v1:portletContext>"
            + "<v1:runtimeContext><v1:userAuthentication>wsrp:none</v1:userAuthentication><v1:templates>"
            + "<v1:defaultTemplate>/local-consumer?url={wsrp-urlType}&amp;state={wsrp-navigationalState}</v1:defaultTemplate>"
            + "</v1:templates></v1:runtimeContext><v1:markupParams><v1:secureClientCommunication>false</v1:secureClientCommunication>"
            + "<v1:locales>en</v1:locales><v1:mimeTypes>text/html</v1:mimeTypes><v1:mode>wsrp:view</v1:mode>"
            + "<v1:windowState>wsrp:normal</v1:windowState></v1:markupParams></v1:getMarkup></soapenv:Body></soapenv:Envelope>";

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String handle = request.getParameter("portlet") == null ? "struts" : request.getParameter("portlet");
        Message message;
        try
        {
            message = MessageFactory.getInstance().createSoapMessage(
                    Collections.singletonMap("Content-Type", Collections.singletonList("text/xml; charset=utf-8")),
                    new ByteArrayInputStream(String.format(GET_MARKUP, handle).getBytes("UTF-8")));
        }
        catch (Exception e)
        {
            throw new ServletException(e);
        }
        // The forward below runs the producer within this same request, so it sees this attribute.
        request.setAttribute("_PAYLOAD_", new LocalProxyPayload(message));

        // the forward closes the response it is given: hand it one that keeps what is written
        final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        // Only getOutputStream is replaced. Headers, status and getWriter still reach the real
        // response.
        request.getRequestDispatcher("/producer").forward(request, new HttpServletResponseWrapper(response)
        {
            public ServletOutputStream getOutputStream()
            {
                return new ServletOutputStream()
                {
                    // Every byte goes into the buffer, so streamed markup never reaches the client
                    // directly and is printed afterwards.
                    public void write(int b)
                    {
                        streamed.write(b);
                    }
                };
            }
        });

        Object reply = request.getAttribute("_PAYLOAD_");
        // A committed response means the producer has already answered, so nothing more is
        // written. Anything other than a LocalProxyPayload in the attribute means there is no
        // reply to print.
        if (response.isCommitted() || !(reply instanceof LocalProxyPayload))
        {
            return; // the producer answered by itself, e.g. 404 when it is disabled
        }
        Message replyMessage = ((LocalProxyPayload) reply).getPayload();
        // Streamed markup comes first, then any markupString from the payload: "" + "<p>hi</p>"
        // when nothing was streamed.
        String markup = streamed.toString("UTF-8");
        try
        {
            Element body = replyMessage.getSoapPart().getBodyContentAsElement();
            // For a SOAP fault, the faultstring is printed in place of markup. The "*" namespace
            // matches the element in any namespace.
            NodeList text = body.getElementsByTagNameNS("*", body.getLocalName().equals("Fault") ? "faultstring" : "markupString");
            if (text.getLength() > 0)
                markup += text.item(0).getTextContent();
        }
        catch (Exception e)
        {
            throw new ServletException(e);
        }
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        List<String> cookies = replyMessage.getMimeHeaders("Set-Cookie");
        // A reply with no Set-Cookie headers may give null, which prints no header lines.
        for (String cookie : cookies == null ? Collections.<String>emptyList() : cookies)
            out.println("Set-Cookie: " + cookie);
        out.println();
        out.print(markup);
    }
}
