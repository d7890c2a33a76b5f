/*
 * Gathers shared WSRP constants. It holds the types namespaces, a table that picks the namespace a
 * request's faults use, the SOAP Client and Server codes, and the operation names as QNames for
 * WSRP 1.0 (with two extension operations) and 2.0. The operation QNames carry no prefix, and
 * QName.equals compares only namespace and local part, so they match incoming body elements
 * whatever prefix those use. Nothing here is instantiable or mutable.
 */
package com.bea.wsrp.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * WSRP namespaces, operation names and generic fault codes shared by the producer.
 */
public final class Constants
{
   private Constants()
   {
   }

   /** Namespaces of WSRP 1.0, 2.0 and the extension types. */
   public static final class Namespaces
   {
      /**
       * Used as the key in DomUtils.getPrefixForNamespace, which gives "wsrp" for both WSRP
       * namespaces, "wlp-v1" and "wlp-v11" for the two extension namespaces.
       */
      public static final String WSRP_V1_TYPES = "urn:oasis:names:tc:wsrp:v1:types";
      public static final String WSRP_V2_TYPES = "urn:oasis:names:tc:wsrp:v2:types";
      public static final String EXT_V1_TYPES = "urn:bea:wsrp:ext:v1:types";
      public static final String EXT_V11_TYPES = "urn:bea:wsrp:ext:v11:types";

      /** Request body namespace to the WSRP types namespace its faults use. */
      public static final Map PARENT_NS_TO_WSRP_NS;

      /**
       * Both extension namespaces map to the WSRP 1.0 types, so a fault for an EXT_V11_TYPES
       * request such as getRenderDependencies uses the v1 fault names. The map is raw-typed, so
       * callers cast the String values.
       */
      static
      {
         Map<String, String> map = new HashMap<String, String>();
         map.put(WSRP_V1_TYPES, WSRP_V1_TYPES);
         map.put(WSRP_V2_TYPES, WSRP_V2_TYPES);
         map.put(EXT_V1_TYPES, WSRP_V1_TYPES);
         map.put(EXT_V11_TYPES, WSRP_V1_TYPES);
         // Wrapped as unmodifiable, so any put by a caller throws.
         PARENT_NS_TO_WSRP_NS = Collections.unmodifiableMap(map);
      }
   }

   /** Generic SOAP fault codes. */
   public static final class Faults
   {
      /** SOAP 1.1 Client and Server codes. */
      public static final class Generic
      {
         /**
          * SaajSoapPart.setFault compares its ns argument with these to choose a SOAP 1.1 envelope
          * fault code instead of a WSRP one.
          */
         public static final String CLIENT_FAULT = "Client";
         public static final String SERVER_FAULT = "Server";
      }
   }

   /** WSRP 1.0 operations (handleEvents and getRenderDependencies are extension operations). */
   public static final class Operations
   {
      /**
       * QName's two-argument constructor gives an empty prefix.
       */
      private static QName v1(String name)
      {
         return new QName(Namespaces.WSRP_V1_TYPES, name);
      }

      public static final QName getServiceDescription = v1("getServiceDescription");
      public static final QName getMarkup = v1("getMarkup");
      public static final QName performBlockingInteraction = v1("performBlockingInteraction");
      public static final QName initCookie = v1("initCookie");
      public static final QName releaseSessions = v1("releaseSessions");
      public static final QName register = v1("register");
      public static final QName modifyRegistration = v1("modifyRegistration");
      public static final QName deregister = v1("deregister");
      public static final QName getPortletDescription = v1("getPortletDescription");
      public static final QName clonePortlet = v1("clonePortlet");
      public static final QName destroyPortlets = v1("destroyPortlets");
      public static final QName setPortletProperties = v1("setPortletProperties");
      public static final QName getPortletProperties = v1("getPortletProperties");
      public static final QName getPortletPropertyDescription = v1("getPortletPropertyDescription");
      /**
       * These two live in the extension namespaces, so a request for them carries that namespace
       * and not the v1 types namespace.
       */
      public static final QName handleEvents = new QName(Namespaces.EXT_V1_TYPES, "handleEvents");
      public static final QName getRenderDependencies =
         new QName(Namespaces.EXT_V11_TYPES, "getRenderDependencies");
   }

   /** WSRP 2.0. */
   public static final class V2
   {
      /** WSRP 2.0 operations. */
      public static final class Operations
      {
         /**
          * Builds a QName in the WSRP 2.0 types namespace.
          */
         private static QName v2(String name)
         {
            return new QName(Namespaces.WSRP_V2_TYPES, name);
         }

         public static final QName getServiceDescription = v2("getServiceDescription");
         public static final QName getMarkup = v2("getMarkup");
         public static final QName performBlockingInteraction = v2("performBlockingInteraction");
         public static final QName initCookie = v2("initCookie");
         public static final QName releaseSessions = v2("releaseSessions");
         public static final QName register = v2("register");
         public static final QName modifyRegistration = v2("modifyRegistration");
         public static final QName deregister = v2("deregister");
         /**
          * The lifetime, copy, export and import operations exist only in this 2.0 set.
          */
         public static final QName getRegistrationLifetime = v2("getRegistrationLifetime");
         public static final QName setRegistrationLifetime = v2("setRegistrationLifetime");
         public static final QName getPortletDescription = v2("getPortletDescription");
         public static final QName clonePortlet = v2("clonePortlet");
         public static final QName copyPortlets = v2("copyPortlets");
         public static final QName destroyPortlets = v2("destroyPortlets");
         public static final QName setPortletProperties = v2("setPortletProperties");
         public static final QName getPortletProperties = v2("getPortletProperties");
         public static final QName getPortletPropertyDescription = v2("getPortletPropertyDescription");
         public static final QName exportPortlets = v2("exportPortlets");
         public static final QName importPortlets = v2("importPortlets");
         public static final QName setExportLifetime = v2("setExportLifetime");
         public static final QName getPortletsLifetime = v2("getPortletsLifetime");
         public static final QName setPortletsLifetime = v2("setPortletsLifetime");
      }
   }
}
