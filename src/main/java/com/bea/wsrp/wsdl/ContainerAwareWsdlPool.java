/*
 * Resolves WSDL URLs to parsed WsdlInfo objects and caches them. A URL whose path falls under this
 * web application's context path is answered from one shared parse of the bundled template
 * resources and is never opened. Any other URL is parsed once per URL-and-qualifier key and kept
 * as long as the pool lives. Factory keeps one pool per ServletContext as an attribute, so all
 * callers in the application share these caches.
 */
package com.bea.wsrp.wsdl;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

/**
 * A WSDL pool that knows the web application it runs in: the WSDL of a URL inside this web
 * application is read in-process from the WSDL templates the application ships, rather than
 * fetched over HTTP from the application itself. Other URLs are fetched and parsed.
 */
public class ContainerAwareWsdlPool implements WsdlPool
{
   /** The producer's own WSDL documents, web-application resources. */
   private static final String[] TEMPLATES = {"/wsrp-wsdl-template.wsdl", "/wsrp-wsdl-template-v2.wsdl"};

   private final ServletContext servletContext;
   private final Map<String, WsdlInfo> pool = new ConcurrentHashMap<String, WsdlInfo>();
   /**
    * volatile so a parse finished on one thread is seen by others. It is only assigned, never
    * cleared.
    */
   private volatile WsdlInfo ownWsdl;

   private ContainerAwareWsdlPool(ServletContext servletContext)
   {
      this.servletContext = servletContext;
   }

   public WsdlInfo getWsdlInfo(String wsdlUrl, String qualifier) throws IOException
   {
      URL url = new URL(wsdlUrl);
      if (isInContainer(url))
      {
         // Every URL of this web application shares the one parse of the templates.
         if (ownWsdl == null)
         {
            List<URL> documents = new ArrayList<URL>(TEMPLATES.length);
            for (String template : TEMPLATES)
            {
               URL resource = servletContext.getResource(template);
               // A template the application does not ship is skipped, and the parse sees only
               // those found.
               if (resource != null)
                  documents.add(resource);
            }
            ownWsdl = WsdlInfo.parse(documents);
         }
         return ownWsdl;
      }
      String key = wsdlUrl + ' ' + qualifier;
      WsdlInfo info = pool.get(key);
      if (info == null)
      {
         info = WsdlInfo.parse(Collections.singletonList(url));
         pool.put(key, info);
      }
      return info;
   }

   /**
    * True when the URL's path lies under this web application's context path.
    */
   private boolean isInContainer(URL url)
   {
      String contextPath = servletContext.getContextPath();
      String path = url.getPath();
      // Only the path is compared, not host or port. A null or empty context path (the root
      // application) makes every URL in-container. "/wsrp" matches "/wsrp" and "/wsrp/x" but not
      // "/wsrpx".
      return contextPath == null || contextPath.length() == 0 || path.equals(contextPath)
         || path.startsWith(contextPath + "/");
   }

   /**
    * Hands out the one pool of each web application, kept as a servlet context attribute.
    */
   public static class Factory
   {
      private static final String ATTRIBUTE = ContainerAwareWsdlPool.class.getName();

      public static WsdlPool getInstance(ServletContext servletContext)
      {
         synchronized (Factory.class)
         {
            WsdlPool pool = (WsdlPool) servletContext.getAttribute(ATTRIBUTE);
            if (pool == null)
            {
               pool = new ContainerAwareWsdlPool(servletContext);
               servletContext.setAttribute(ATTRIBUTE, pool);
            }
            return pool;
         }
      }
   }
}
