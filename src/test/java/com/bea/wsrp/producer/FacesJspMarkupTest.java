package com.bea.wsrp.producer;

import static com.bea.wsrp.producer.ProducerServer.*;
import static org.junit.Assert.*;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * getMarkup and performBlockingInteraction of the Faces and JSP sample portlets, and the Struts
 * portlet's edit mode, through the started web app, used as a consumer would: an interaction
 * carries the navigational and interaction state of a link (or form) of the markup.
 */
public class FacesJspMarkupTest
{
    @Test
    public void facesViewLinkAndFormNavigateAndTheNextRenderShowsIt() throws Exception
    {
        String markup = markup("faces", "wsrp:view", "");
        assertTrue(markup, markup.contains("Hello you from Faces"));
        String link = href(markup);
        // The link is a blockingAction URL. Its is parameter carries facesname=link, URL-encoded,
        // as the interaction state.
        assertTrue(link, link.startsWith("http://c/?u=blockingAction&") && link.contains("is=facesname%3Dlink"));

        // Both values go through param, which decodes them from the URL and then XML-escapes them
        // so they fit inside the request's elements.
        String ns = interact("faces", "wsrp:view", param(link, "ns"), param(link, "is"), "");
        // The returned navigational state is still percent-encoded. It names hello.jsp with
        // name=link, which the next render rebuilds into the greeting.
        assertTrue(ns, ns.contains("hello.jsp%3Fname%3Dlink"));
        markup = markup("faces", "wsrp:view", ns);
        assertTrue(markup, markup.contains("Hello link from Faces"));

        // the form's field carries the view's scoped name
        assertTrue(markup, markup.contains("<input name=\"facesname\"/>"));
        // A form post sends no interaction state, only formParameters under the field name seen in
        // the markup, on top of the current navigational state.
        ns = interact("faces", "wsrp:view", ns, "", "<v1:formParameters name=\"facesname\"><v1:value>Ann</v1:value></v1:formParameters>");
        assertTrue(markup("faces", "wsrp:view", ns).contains("Hello Ann from Faces"));

        // a navigational state naming a view that is gone
        assertTrue(soap(getMarkup("faces", "wsrp:view", "_rootUri=%2Fportlets%2Ffaces%2Fgone.jsp")).body.contains("wsrp:OperationFailed"));
    }

    @Test
    public void jspViewFormAndEditLinkSetTheStateTheNextRenderShows() throws Exception
    {
        String markup = markup("jsp", "wsrp:view", "");
        assertTrue(markup, markup.contains("Hello you") && markup.contains("<input name=\"name\"/>"));
        // The JSP form posts from an empty navigational state. The returned state alone carries
        // name=Ann into the next render.
        String ns = interact("jsp", "wsrp:view", "", "", "<v1:formParameters name=\"name\"><v1:value>Ann</v1:value></v1:formParameters>");
        assertTrue(markup("jsp", "wsrp:view", ns).contains("Hello Ann"));

        markup = markup("jsp", "wsrp:edit", "");
        assertTrue(markup, markup.contains("Greeting: Hello"));
        String link = href(markup);
        // The edit link's own ns and is drive the interaction, which turns the greeting from Hello
        // to Hi in the following edit render.
        ns = interact("jsp", "wsrp:edit", param(link, "ns"), param(link, "is"), "");
        assertTrue(markup("jsp", "wsrp:edit", ns).contains("Greeting: Hi"));
    }

    @Test
    public void strutsEditAndHelpModesRenderTheirJsps() throws Exception
    {
        String markup = markup("struts", "wsrp:edit", "");
        assertTrue(markup, markup.contains("Struts sample: edit mode"));
        // The edit markup's first link switches back to view mode, which the template writes as
        // m=wsrp%3Aview.
        assertTrue(markup, href(markup).contains("m=wsrp%3Aview"));
        assertTrue(markup("struts", "wsrp:help", "").contains("Struts sample: help mode"));
    }

    /**
     * Shared request content for getMarkup and performBlockingInteraction. The three %s slots are,
     * in order, portlet handle, mode and navigational state. The placeholders in the template
     * yield the u, ns, is and m parameters that href and param read. Its &amp; is escaped because
     * the template sits inside SOAP XML.
     */
    private static final String CONTEXT = "<v1:portletContext><v1:portletHandle>%s</v1:portletHandle></v1:portletContext>"
        + "<v1:runtimeContext><v1:userAuthentication>wsrp:none</v1:userAuthentication><v1:templates><v1:defaultTemplate>"
        + "http://c/?u={wsrp-urlType}&amp;ns={wsrp-navigationalState}&amp;is={wsrp-interactionState}&amp;m={wsrp-mode}"
        + "</v1:defaultTemplate></v1:templates></v1:runtimeContext><v1:userContext><v1:userContextKey>u</v1:userContextKey>"
        + "</v1:userContext><v1:markupParams><v1:secureClientCommunication>false</v1:secureClientCommunication>"
        + "<v1:locales>en</v1:locales><v1:mimeTypes>text/html</v1:mimeTypes><v1:mode>%s</v1:mode>"
        + "<v1:windowState>wsrp:normal</v1:windowState><v1:navigationalState>%s</v1:navigationalState></v1:markupParams>";

    private static String getMarkup(String handle, String mode, String ns)
    {
        return "<v1:getMarkup>" + String.format(CONTEXT, handle, mode, ns) + "</v1:getMarkup>";
    }

    /** The markup of a render, unescaped. */
    private static String markup(String handle, String mode, String ns) throws Exception
    {
        String body = soap(getMarkup(handle, mode, ns)).body;
        // Undoes the three XML escapes, with &amp; last so that an escaped &amp;lt; comes out as
        // &lt; and not as <.
        return text(body, "markupString").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** Performs an interaction; returns the new navigational state (XML-escaped). */
    private static String interact(String handle, String mode, String ns, String is, String form) throws Exception
    {
        // is and form are inserted as given, so callers must pass them already XML-escaped.
        // readOnly is sent as the portletStateChange.
        String body = soap("<v1:performBlockingInteraction>" + String.format(CONTEXT, handle, mode, ns)
                           + "<v1:interactionParams><v1:portletStateChange>readOnly</v1:portletStateChange>"
                           + "<v1:interactionState>" + is + "</v1:interactionState>" + form
                           + "</v1:interactionParams></v1:performBlockingInteraction>").body;
        // Left escaped on purpose, so the value can go straight into the next request's XML.
        return text(body, "navigationalState");
    }

    private static String text(String xml, String element)
    {
        // Non-greedy with DOTALL: the pattern takes the first element of that name even across
        // lines and stops at its first closing tag. A missing element fails the test with the
        // whole body as the message.
        Matcher m = Pattern.compile("<wsrp:" + element + ">(.*?)</wsrp:" + element + ">", Pattern.DOTALL).matcher(xml);
        assertTrue(xml, m.find());
        return m.group(1);
    }

    /** The first link of some markup, unescaped. */
    private static String href(String markup)
    {
        // Only the first href is used. Its &amp; turns back into & so the query can be split on &.
        Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(markup);
        assertTrue(markup, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    /** A URL parameter as the consumer hands it on: decoded, then XML-escaped. */
    private static String param(String url, String name) throws Exception
    {
        // Takes the value after ? or & up to the next &. For example, ...&is=facesname%3Dlink
        // decodes to facesname=link, and any & in a decoded value becomes &amp; for the XML.
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(url);
        assertTrue(url, m.find());
        return URLDecoder.decode(m.group(1), "UTF-8").replace("&", "&amp;");
    }
}
