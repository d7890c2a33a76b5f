/*
 * Holds a portlet handle, opaque state bytes and one extension read from a portletContext element,
 * and writes the handle and state back for a response. The element may be null: every Dom lookup
 * then yields null, leaving the fields null and the extension list empty. Extension data is only
 * read; writeTo never writes it.
 */
package com.bea.wsrp.bind;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.bea.wsrp.model.IPortletContext;

/**
 * A WSRP portletContext: read from a request, or built for a response and written as
 * portletHandle and portletState.
 */
public class PortletContext implements IPortletContext, IMarshallable
{
   private String portletHandle;
   private byte[] portletState;
   private String extensionName;
   private final List<String> extensionValues = new ArrayList<String>();

   /** An empty context for a response. */
   public PortletContext()
   {
   }

   /** @param context a portletContext element */
   public PortletContext(Element context)
   {
      portletHandle = Dom.text(context, "portletHandle");
      // portletState arrives base64-encoded; absent state stays null.
      portletState = Dom.base64(Dom.text(context, "portletState"));
      for (Element extensions : Dom.children(context, "extensions"))
      {
         // The loop condition stops at the first element found in any extensions child, so only
         // one extension is kept.
         for (Node node = extensions.getFirstChild(); node != null && extensionName == null; node = node.getNextSibling())
         {
            if (node instanceof Element)
            {
               extensionName = node.getLocalName();
               boolean nested = false;
               for (Node value = node.getFirstChild(); value != null; value = value.getNextSibling())
               {
                  if (value instanceof Element)
                  {
                     nested = true;
                     extensionValues.add(value.getTextContent().trim());
                  }
               }
               if (!nested)
                  extensionValues.add(node.getTextContent().trim());
            }
         }
      }
   }

   public String getPortletHandle()
   {
      return portletHandle;
   }

   public void setPortletHandle(String portletHandle)
   {
      this.portletHandle = portletHandle;
   }

   public String getExtensionName()
   {
      return extensionName;
   }

   public List<String> getExtensionValues()
   {
      return extensionValues;
   }

   public void writeTo(Element parent)
   {
      // Dom.add skips null text, so an unset handle writes no element.
      Dom.add(parent, "portletHandle", portletHandle);
      if (portletState != null)
         Dom.add(parent, "portletState", java.util.Base64.getEncoder().encodeToString(portletState));
   }
}
