/*
 * Checks that the getMarkup binding reads the same request from WSRP 1.0 and 2.0 XML, and that one
 * GetMarkupResponse writes both versions. The 1.0 request goes through the Unmarshaller factory by
 * element name and the 2.0 request through the GetMarkupRequest constructor, and both must give
 * the same values. The response is written into a v1 and a v2 body element and read back with the
 * Dom helpers.
 */
package com.bea.wsrp.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.bind.markup.GetMarkupResponse;
import com.bea.wsrp.model.markup.IMarkupContext;

/** Reads WSRP 1.0 and 2.0 getMarkup requests and writes a getMarkupResponse. */
public class MarkupBindingTest
{
   private static final String V1 = "urn:oasis:names:tc:wsrp:v1:types";
   private static final String V2 = "urn:oasis:names:tc:wsrp:v2:types";

   private static Element parse(String xml) throws Exception
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // Namespace awareness lets elements be found by namespace and local name.
      return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
   }

   /**
    * navigation holds the only version-specific part: v1 uses navigationalState text, v2 a
    * navigationalContext with an opaqueValue.
    */
   private static String request(String ns, String navigation)
   {
      return "<w:getMarkup xmlns:w='" + ns + "'><w:registrationContext><w:registrationHandle>7</w:registrationHandle>"
         + "</w:registrationContext><w:portletContext><w:portletHandle>p1</w:portletHandle></w:portletContext>"
         + "<w:runtimeContext><w:userAuthentication>wsrp:none</w:userAuthentication></w:runtimeContext>"
         + "<w:userContext><w:userContextKey>u</w:userContextKey></w:userContext><w:markupParams>"
         + "<w:secureClientCommunication>false</w:secureClientCommunication><w:locales>en-US</w:locales>"
         + "<w:mimeTypes>text/html</w:mimeTypes><w:mode>wsrp:edit</w:mode><w:windowState>wsrp:maximized</w:windowState>"
         + navigation + "</w:markupParams></w:getMarkup>";
   }

   private static void assertRequest(GetMarkupRequest request)
   {
      assertEquals("7", request.getRegistrationContext().getRegistrationHandle());
      assertEquals("p1", request.getPortletContext().getPortletHandle());
      assertEquals("wsrp:edit", request.getMarkupParams().getMode());
      assertEquals("wsrp:maximized", request.getMarkupParams().getWindowState());
      assertEquals("en-US", request.getMarkupParams().getLocales().get(0).toLanguageTag());
      assertEquals("a=1", request.getMarkupParams().getNavigationalContext().getOpaqueValue());
      // The opaque value "a=1" decodes to parameter a with value "1". As a plain query string, it
      // is seen under any mode, here wsrp:edit.
      assertEquals("1", request.getMarkupParams().getNavigationalContext().getDecodedOpaqueValue()
         .getParameter("wsrp:edit", "a").get(0));
      // userContext is present in the XML, so it must not read as nil.
      assertFalse(request.getUserContext().isNil());
   }

   @Test
   public void readsV1AndV2RequestsAndWritesResponse() throws Exception
   {
      Element v1 = parse(request(V1, "<w:navigationalState>a=1</w:navigationalState>"));
      assertRequest((GetMarkupRequest) Unmarshaller.Factory.getInstance(
         new javax.xml.namespace.QName(V1, "getMarkup")).unmarshall(v1));
      assertRequest(new GetMarkupRequest(parse(request(V2,
         "<w:navigationalContext><w:opaqueValue>a=1</w:opaqueValue></w:navigationalContext>"))));

      GetMarkupResponse response = new GetMarkupResponse();
      IMarkupContext markup = response.addMarkupContext();
      markup.setMimeType("text/html; charset=UTF-8");
      markup.setItemString("<b>hi</b>");
      markup.addCacheControl().setExpires(60);
      response.addSessionContext().setSessionID("s1");
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element body = doc.createElementNS(V1, "wsrp:getMarkupResponse");
      response.writeTo(body);
      Element context = (Element) body.getElementsByTagNameNS(V1, "markupContext").item(0);
      assertEquals("text/html; charset=UTF-8", Dom.text(context, "mimeType"));
      assertEquals("<b>hi</b>", Dom.text(context, "markupString"));
      // requiresUrlRewriting was never set, yet is written as "false".
      assertEquals("false", Dom.text(context, "requiresUrlRewriting"));
      assertEquals("60", Dom.text(Dom.child(context, "cacheControl"), "expires"));
      assertEquals("s1", Dom.text(Dom.child(body, "sessionContext"), "sessionID"));

      // The same response written into a v2 element puts the markup in itemString instead of
      // markupString.
      Element v2 = doc.createElementNS(V2, "getMarkupResponse");
      response.writeTo(v2);
      assertEquals("<b>hi</b>", Dom.text(Dom.child(v2, "markupContext"), "itemString"));
   }
}
