/*
 * Supplies default answers to the per-URL questions a WSRP URL rewriter asks its context, for
 * subclasses to override selectively. Most methods return null or copy a value from the incoming
 * WsrpUrlType or URL. The interaction-state, navigational-state and passthru strings are each
 * built in a fresh QueryStringBuilder, using the response character encoding, and filled by a
 * protected hook method. getUrl replaces the URL's query with the given parameters and, for a
 * relative URL, calls absolutifyUrl, which resolves the path and can reformat it through a URL
 * template registered with the servlet context. The only instance state is the producer-rewrite
 * templates, set through a protected setter.
 */
package com.bea.wsrp.producer.adapter;

import com.bea.netuix.servlets.services.DomainPortInfoFactory;
import com.bea.netuix.servlets.util.DomainPortInfo;
import com.bea.netuix.util.FrameworkUrlConstants;
import com.bea.wsrp.model.markup.IUrlTemplates;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.beehive.netui.core.urls.MutableURI;
import org.apache.beehive.netui.core.urls.URIContext;
import org.apache.beehive.netui.core.urltemplates.URLTemplate;
import org.apache.beehive.netui.core.urltemplates.URLTemplatesFactory;

/**
 * <P>
 * Base class for implementations of
 * {@link com.bea.wsrp.producer.adapter.WsrpUrlRewriterContext}.
 * </P>
 * 
 */
public abstract class WsrpUrlRewriterContextBase implements WsrpUrlRewriterContext
   {

   /**
    * Returned by every getProducerRewriteTemplates call; it stays null until a subclass calls
    * setProducerRewriteTemplates, so by default the consumer gets no producer-rewrite templates.
    */
   private IUrlTemplates producerRewriteTemplates;

   /**
    * Only subclasses can create instances; construction sets no state, so the templates field
    * starts as null.
    */
   protected WsrpUrlRewriterContextBase()
      {
      }

   /**
    * Returns the list of reserved parameters that the rewriter must recognize.
    * 
    * @return the list of reserved parameters
    * 
    * @see com.bea.wsrp.producer.adapter.WsrpUrlRewriterContext#getReservedParameterNames()
    * 
    * @see com.bea.netuix.util.FrameworkUrlConstants#getAllReservedParameters()
    */
   public Set<String> getReservedParameterNames()
      {
      // Reserved names come from the framework constants rather than from this context, so every
      // subclass sees the same set unless it overrides this method.
      return FrameworkUrlConstants.getAllReservedParameters();
      }

   /**
    * <p>
    * Override to provide new WSRP URL type to use.
    * </p>
    * 
    * @see com.bea.wsrp.producer.adapter.WsrpUrlRewriterContext#getWsrpUrlTypeOverride(com.bea.wsrp.producer.adapter.WsrpUrlRewriter,
    *      javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest,
    *      javax.servlet.http.HttpServletResponse,
    *      com.bea.wsrp.producer.adapter.WsrpUrlType,
    *      org.apache.beehive.netui.core.urls.MutableURI, java.util.Map)
    */
   public WsrpUrlType getWsrpUrlTypeOverride(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI uri,
           Map<String, List<String>> parameters)
           throws Exception
      {
      // By default, don't override the WSRP URL Type.
      WsrpUrlType newWsrpUrlType = null;
      // A null result means no replacement type is offered; a subclass returns a non-null type to
      // change how the URL is classified.
      return newWsrpUrlType;
      }

   /**
    * @see com.bea.wsrp.producer.adapter.WsrpUrlRewriterContext#getProducerRewriteTemplates(com.bea.wsrp.producer.adapter.WsrpUrlRewriter,
    *      javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest,
    *      javax.servlet.http.HttpServletResponse,
    *      com.bea.wsrp.producer.adapter.WsrpUrlType,
    *      org.apache.beehive.netui.core.urls.MutableURI, java.util.Map)
    */
   public IUrlTemplates getProducerRewriteTemplates(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters)
           throws Exception
      {
      // All the request-specific arguments are ignored, so every URL gets the same stored
      // templates; varying them per request requires overriding this overload.
      return getProducerRewriteTemplates();
      }

   /**
    * <p>
    * Returns the producer-rewrite URL templates.
    * </p>
    * 
    * @return the templates
    * 
    * @see #setProducerRewriteTemplates(IUrlTemplates)
    */
   protected IUrlTemplates getProducerRewriteTemplates()
      {
      return producerRewriteTemplates;
      }

   /**
    * <p>
    * Sets the producer-rewrite templates.
    * </p>
    * 
    * @param producerRewriteTemplates
    *           the producer-rewrite templates
    * 
    * @see #getProducerRewriteTemplates()
    */
   protected void setProducerRewriteTemplates(IUrlTemplates producerRewriteTemplates)
      {
      // Plain assignment, so the value set here is what all later calls on this instance return,
      // including the public overload above.
      this.producerRewriteTemplates = producerRewriteTemplates;
      }

   /**
    * The incoming URL's fragment is passed through unchanged, so anchors survive rewriting unless
    * a subclass supplies another fragment id.
    */
   public String getFragmentId(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters) throws Exception
      {
      // By default, copy the fragment from original URL
      return url.getFragment();
      }

   /**
    * Builds the interaction state as a query string: the response encoding configures the builder,
    * the protected hook adds pairs, and the result uses a plain '&' separator.
    */
   public String getInteractionState(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters)
           throws Exception
      {
      String encoding = response.getCharacterEncoding();
      // Without a response encoding the builder could not encode parameter values, so a null
      // encoding is rejected with an exception before any building starts.
      if (encoding == null)
         {
         throw WsrpUrlRewriterUtilities.createNullResponseCharacterEncodingException();
         }
      // A new builder is created on each call, so parameters added for one URL never leak into
      // another.
      QueryStringBuilder queryStringBuilder = new QueryStringBuilder(wsrpUrlRewriter,
              servletContext, request, encoding);

      // The default hook adds nothing, so unless it is overridden the interaction state is a query
      // built from no parameters.
      getInteractionStateQueryString(wsrpUrlRewriter, servletContext, request,
              response, wsrpUrlType, url, parameters, queryStringBuilder);

      // By default, don't use &amp;
      return queryStringBuilder.getQueryString(false);
      }

   /**
    * <p>
    * Creates a default query string for the interaction state.
    * </p>
    * 
    * <p>
    * By default, the query string is empty. Override this method to return a
    * different interaction state.
    * </p>
    * 
    * @see #getInteractionState(WsrpUrlRewriter, ServletContext, HttpServletRequest,
    *      HttpServletResponse, WsrpUrlType, MutableURI, Map)
    */
   protected void getInteractionStateQueryString(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters,
           QueryStringBuilder queryStringBuilder)
           throws Exception
      {
      // By default, don't append anything
      }

   /**
    * Returns the portlet mode for the URL; <code>null</code> by default.
    * 
    * @see com.bea.wsrp.producer.adapter.WsrpUrlRewriterContext#getMode(com.bea.wsrp.producer.adapter.WsrpUrlRewriter,
    *      javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest,
    *      javax.servlet.http.HttpServletResponse,
    *      com.bea.wsrp.producer.adapter.WsrpUrlType,
    *      org.apache.beehive.netui.core.urls.MutableURI, java.util.Map)
    */
   public String getMode(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters)
           throws Exception
      {
      // By default, the mode should be null
      return null;
      }

   /**
    * Follows the same steps as getInteractionState, but the null-encoding check goes through
    * checkNotNull, which names the failing expression.
    */
   public String getNavigationalState(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters)
           throws Exception
      {
      String encoding = response.getCharacterEncoding();
      WsrpUrlRewriterUtilities.checkNotNull("response.getCharacterEncoding()",
              encoding);
      QueryStringBuilder queryStringBuilder = new QueryStringBuilder(wsrpUrlRewriter,
              servletContext, request, encoding);

      getNavigationalStateQueryString(wsrpUrlRewriter, servletContext, request,
              response, wsrpUrlType, url, parameters, queryStringBuilder);

      // By default, don't use &amp;
      return queryStringBuilder.getQueryString(false);
      }

   /**
    * Hook for subclasses to add navigational-state pairs to the builder; adding nothing leaves the
    * navigational state as a query with no parameters.
    */
   protected void getNavigationalStateQueryString(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters,
           QueryStringBuilder queryStringBuilder)
           throws Exception
      {
      // By default, don't append anything
      }

   /**
    * Unlike the two state methods, this one lets the caller choose the separator: useAmpEntity
    * true yields "&amp;" between pairs, false yields "&".
    */
   public String getPassthru(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters,
           boolean useAmpEntity)
           throws Exception
      {
      String encoding = response.getCharacterEncoding();
      WsrpUrlRewriterUtilities.checkNotNull("response.getCharacterEncoding()",
              encoding);
      QueryStringBuilder queryStringBuilder = new QueryStringBuilder(wsrpUrlRewriter,
              servletContext, request, encoding);

      getPassthruQueryString(wsrpUrlRewriter, servletContext, request, response,
              wsrpUrlType, url, parameters, queryStringBuilder);

      return queryStringBuilder.getQueryString(useAmpEntity);
      }

   /**
    * <p>
    * Append query parameters that are passed through to the WSRP consumer.
    * </p>
    * 
    * <p>
    * This implementation adds every value of each parameter whose name is one of
    * {@link FrameworkUrlConstants#getPassthruParameters()} to the query string
    * builder.
    * </p>
    * 
    * @param queryStringBuilder
    *           the builder receiving the passthru parameters
    * 
    * @see com.bea.netuix.util.FrameworkUrlConstants#getPassthruParameters()
    */
   protected void getPassthruQueryString(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters,
           QueryStringBuilder queryStringBuilder) throws Exception
      {
      // A null parameter map adds nothing. Otherwise only names in the framework's passthru set
      // are copied, and every value of such a name becomes its own pair. Example: {a=[1], p=[2,3]}
      // with only p in the passthru set adds p=2 and p=3.
      if (parameters != null)
         {
         Set<String> passthruParameters = FrameworkUrlConstants.getPassthruParameters();
         for (Map.Entry<String, List<String>> parameter : parameters.entrySet())
            {
            String name = parameter.getKey();
            if (passthruParameters.contains(name))
               {
               List<String> values = parameter.getValue();
               // A null value list for a passthru name is skipped instead of failing.
               if (values != null)
                  {
                  for (String value : values)
                     {
                     // encode false reaches MutableURI as "do not encode", so values are appended
                     // exactly as received.
                     queryStringBuilder.addParameter(name, value, false);
                     }
                  }
               }
            }
         }
      }

   public String getPortletHandle(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters)
           throws Exception
      {
      return null;
      }

   public String getPortletInstanceKey(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters)
           throws Exception
      {
      return null;
      }

   /**
    * The boolean comes straight from the URL type. Each call boxes it into a new Boolean object,
    * so callers must compare with equals, not ==.
    */
   public Boolean getRequiresRewrite(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters)
           throws Exception
      {
      return new Boolean(wsrpUrlType.getRequiresRewrite());
      }

   /**
    * Secure flag likewise comes straight from the URL type, boxed into a new Boolean on each call.
    */
   public Boolean getSecureURL(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters)
           throws Exception
      {
      return new Boolean(wsrpUrlType.getSecureURL());
      }

   public String getSessionID(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters)
           throws Exception
      {
      // getSession(false) never creates a session, so asking for a session id has no side effect;
      // a request without a session yields null.
      HttpSession session = request.getSession(false);
      if (session == null)
         {
         return null;
         }
      else
         {
         return session.getId();
         }
      }

   /**
    * Produces the target URL. It clones the URL, replaces the query with the supplied parameters,
    * and then either prints an absolute URL as it is or absolutifies a relative one.
    */
   public String getUrl(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters)
           throws Exception
      {
      // clear the base URL query string
      MutableURI mutableURL = WsrpUrlRewriterUtilities
              .cloneMutableURI(url);
      // The clone is what gets changed here and later in absolutifyUrl, so the caller's URL is
      // left intact. The original query is discarded and only the parameters map contributes.
      // Example: "/a?x=1" with {y=[2]} becomes "/a?y=2".
      mutableURL.setQuery("");

      if (parameters != null)
         {
         for (Map.Entry<String, List<String>> parameter : parameters.entrySet())
            {
            String name = parameter.getKey();
            // Each value becomes a separate pair. The value list must be non-null, because
            // iterating a null list throws NullPointerException.
            for (String value : parameter.getValue())
               {
               // true is passed straight to MutableURI, which the builder below treats as the "do
               // not encode" setting.
               mutableURL.addParameter(name, value, true);
               }
            }
         }

      String absoluteUrl;
      // Absolute URLs skip templating entirely. Relative ones are absolutified with the URL type's
      // secure flag, which chooses both the template key and the scheme.
      if (mutableURL.isAbsolute())
         {
         absoluteUrl = WsrpUrlRewriterUtilities.getURIString(mutableURL, false);
         }
      else
         {

         absoluteUrl = absolutifyUrl(servletContext, request, response, wsrpUrlType
                 .getSecureURL(), mutableURL);
         }
      return absoluteUrl;
      }

   /**
    * Resolves a URL's path against the request, then, if a default resource template is
    * registered, formats a full URL from scheme, host, port, path, query and fragment. It changes
    * url in place.
    */
   public String absolutifyUrl(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response, boolean isSecure, MutableURI url) throws WsrpUrlRewriterException
      {

      // Obtain the base URI to use for resolving a relative URI into an absolute
      // URI.
      // This is obtained from the request in the context of a Java Servlet.
      URI baseURI = null;
      try
         {
         // The base URI holds only a path: the context path joined to the request URI, with no
         // scheme, host or port. A URISyntaxException is wrapped in WsrpUrlRewriterException.
         String contextPath = request.getContextPath();
         String path = request.getRequestURI();

         baseURI = new URI(null, null, null, -1, contextPath + path, null, null);
         }
      catch (URISyntaxException use)
         {
         throw new WsrpUrlRewriterException(use);
         }

      // Resolve a possibly-relative URI against the base URI.
      URIContext uriContext = new URIContext();
      // A plain '&' keeps the printed string parseable as a URI; an entity separator would become
      // part of the query text after resolution.
      uriContext.setUseAmpEntity(false);
      String relativeURL = url.getURIString(uriContext);
      // With a leading slash added, resolve replaces the base path completely. Example:
      // "img/a.gif" becomes "/img/a.gif" whatever the request path was.
      if (!url.isAbsolute() && !relativeURL.startsWith("/"))
         {
         relativeURL = '/' + relativeURL;
         }

      URI partialURL = baseURI.resolve(relativeURL);

      // The resolved URI overwrites url, so the later getPort, getScheme, getHost and getPath
      // calls read the resolved form.
      url.setURI(partialURL);

      URLTemplate template = null;
      URLTemplatesFactory factory = URLTemplatesFactory
              .getURLTemplatesFactory(servletContext);
      // The template is looked up by reference "default-url-templates" under key "secure-resource"
      // or "resource". A missing factory, missing name or missing template leaves template null.
      if (factory != null)
         {
         String key = isSecure ? "secure-resource" : "resource";
         String templateName = factory.getTemplateNameByRef("default-url-templates", key);
         if (templateName != null)
            {
            template = factory.getURLTemplate(templateName);
            }
         }

      String absoluteUrl;
      // Without a template, the resolved URL is printed as it is; for a relative input that means
      // a path without scheme or host.
      if (template == null)
         {
         absoluteUrl = WsrpUrlRewriterUtilities.getURIString(url, false);
         }
      else
         {

         // if the URL has no port, take the server port of the request
         int port = url.getPort();
         // A negative port means the URL carries none, so the request's server port is used.
         if (port < 0)
            {
            port = request.getServerPort();
            }
         String scheme = url.getScheme();

         DomainPortInfo domainPortInfo = DomainPortInfoFactory
                 .getDomainPortInfoFactory().createDomainPortInfo(request);

         // The scheme is only chosen when the URL has none. The request scheme is used if it
         // matches the secure flag; otherwise the scheme is forced and the port taken from
         // DomainPortInfo. Example: isSecure true on an http request gives scheme https and port
         // securePort.
         if (scheme == null || scheme.length() == 0)
            {
            scheme = request.getScheme();
            if (isSecure && !"https".equalsIgnoreCase(scheme))
               {
               scheme = "https";
               port = domainPortInfo.securePort;
               }
            else if (!isSecure && !"http".equalsIgnoreCase(scheme))
               {
               scheme = "http";
               port = domainPortInfo.port;
               }
            }

         String host = url.getHost();
         // A missing host is filled from DomainPortInfo, with the https domain chosen by the final
         // scheme, so host and scheme stay consistent.
         if (host == null || host.length() == 0)
            {
            if ("https".equalsIgnoreCase(scheme))
               {
               host = domainPortInfo.httpsDomain;
               }
            else
               {
               host = domainPortInfo.domain;
               }
            }

         String query = url.getQuery(uriContext);
         // Null query and fragment become empty strings so the template never receives null for
         // those tokens.
         if (query == null)
            {
            query = "";
            }
         String fragment = url.getFragment();
         if (fragment == null)
            {
            fragment = "";
            }

         // Each {url:...} token is replaced with the computed value; the port is substituted as an
         // int.
         template.substitute("{url:scheme}", scheme);
         template.substitute("{url:domain}", host);
         template.substitute("{url:port}", port);
         template.substitute("{url:path}", url.getPath());
         template.substitute("{url:queryString}", query);
         template.substitute("{url:fragment}", fragment);

         String format = template.getTemplate();
         // The secure-port token is only filled when the template contains it: with https the
         // chosen port is used, otherwise DomainPortInfo's secure port. Example: http on 80 with
         // the token present substitutes securePort, not 80.
         if (format.contains(SECURE_PORT_TOKEN))
            {
            // if scheme is https, the port is the secure port
            if ("https".equalsIgnoreCase(scheme))
               {
               template.substitute(SECURE_PORT_TOKEN, port);
               }
            else
               {
               int securePort = domainPortInfo.securePort;
               template.substitute(SECURE_PORT_TOKEN, securePort);
               }
            }

         // format renders the template with all substitutions into the final absolute URL string.
         absoluteUrl = template.format();
         }
      return absoluteUrl;
      }

   /**
    * Template token that receives the HTTPS port even when the URL being built uses http.
    */
   private static final String SECURE_PORT_TOKEN = "{url:securePort}";

   public String getUrlType(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters)
           throws Exception
      {
      // The URL type string is taken from the classified type without change.
      return wsrpUrlType.getUrlType();
      }

   public String getUserContextKey(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters)
           throws Exception
      {
      return null;
      }

   /**
    * Returns the window state for the URL; <code>null</code> by default.
    * 
    * @see com.bea.wsrp.producer.adapter.WsrpUrlRewriterContext#getWindowState(com.bea.wsrp.producer.adapter.WsrpUrlRewriter,
    *      javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest,
    *      javax.servlet.http.HttpServletResponse,
    *      com.bea.wsrp.producer.adapter.WsrpUrlType,
    *      org.apache.beehive.netui.core.urls.MutableURI, java.util.Map)
    */
   public String getWindowState(WsrpUrlRewriter wsrpUrlRewriter,
           ServletContext servletContext,
           HttpServletRequest request,
           HttpServletResponse response,
           WsrpUrlType wsrpUrlType,
           MutableURI url,
           Map<String, List<String>> parameters)
           throws Exception
      {
      return null;
      }

   /**
    * Returns the first value recorded for name. A null map, an absent name, a null list or an
    * empty list all give null.
    */
   protected String getParameter(Map<String, List<String>> parameters, String name)
      {
      String value = null;
      if (parameters != null)
         {
         List<String> values = parameters.get(name);
         if (values != null)
            {
            Iterator<String> iterator = values.iterator();
            if (iterator.hasNext())
               {
               value = iterator.next();
               }
            }
         }
      return value;
      }

   /**
    * Returns the last path segment without the extension, or null when path is null, extension is
    * null or path doesn't end with it. Example: "/p/foo.portlet" with ".portlet" gives "foo". With
    * no slash, lastIndexOf gives -1, so the start is 0: "foo.jsp" gives "foo".
    */
   protected String getBaseName(String path, String extension)
      {
      if (path == null)
         {
         return null;
         }
      if ((extension != null) && path.endsWith(extension))
         {
         int indexOfSlash = path.lastIndexOf("/") + 1;
         int lengthOfPath = path.length();
         int lengthOfExtension = extension.length();
         return path.substring(indexOfSlash, lengthOfPath - lengthOfExtension);
         }
      else
         {
         return null;
         }
      }

   protected String trimContextPath(HttpServletRequest request, String path)
      {
      // Null path or request returns the path untouched; a null context path also does.
      if ((path == null) || (request == null))
         {
         return path;
         }
      String contextPath = request.getContextPath();
      if (contextPath == null)
         {
         return path;
         }
      else if (!path.startsWith(contextPath))
         {
         return path;
         }
      else
         {
         // Strips the context path prefix. Example: context "/app" and "/app/x.jsp" give "/x.jsp".
         // An empty context path matches every path, and substring(0) returns it unchanged.
         int lengthOfContextPath = contextPath.length();
         return path.substring(lengthOfContextPath);
         }
      }

   /**
    * <p>
    * Provide a builder for query strings.
    * </p>
    * 
    */
   protected final class QueryStringBuilder
      {

      /**
       * The rewriter, context and request are used only by addParameters to rewrite names; the
       * builder adds no pairs of its own.
       */
      private final WsrpUrlRewriter wsrpUrlRewriter;
      private final ServletContext servletContext;
      private final HttpServletRequest request;
      /**
       * Holds the accumulated pairs; only its query part is ever read back.
       */
      private final MutableURI url;

      /**
       * Package-private constructor, so only code in this package creates builders. The encoding
       * set on the internal URI governs how encoded values are converted.
       */
      QueryStringBuilder(WsrpUrlRewriter wsrpUrlRewriter,
              ServletContext servletContext,
              HttpServletRequest request,
              String encoding)
         {
         this.wsrpUrlRewriter = wsrpUrlRewriter;
         this.servletContext = servletContext;
         this.request = request;
         this.url = new MutableURI();
         url.setEncoding(encoding);
         }

      /**
       * <p>
       * Convenience method for adding a single parameter without any URL rewrites.
       * </p>
       * 
       * @param name
       *           the parameter name
       * @param value
       *           the parameter value
       */
      public void addParameter(String name, String value)
         {
         // the value is added as is, without encoding
         url.addParameter(name, value, true);
         }

      /**
       * Callers pass true meaning "encode"; MutableURI's flag means the opposite, so true here
       * becomes false there, and MutableURI then encodes the value.
       */
      public void addParameter(String name, String value, boolean encode)
         {
         // update the encode parameter to its 'do not encode' meaning
         url.addParameter(name, value, !encode);
         }

      /**
       * Copies a whole map. Exclusion is checked against the original names before any rewriting,
       * so excluded names must be given in their unrewritten form.
       */
      public void addParameters(Map<String, List<String>> parameters,
              boolean rewriteNames,
              boolean encode,
              Set<String> excludedParameterNames)
         {
         // A null map adds nothing.
         if (parameters == null)
            {
            return;
            }
         for (Map.Entry<String, List<String>> entry : parameters.entrySet())
            {
            String name = entry.getKey();
            if ((excludedParameterNames != null)
                    && excludedParameterNames.contains(name))
               {
               // skip this parameter
               continue;
               }
            if (rewriteNames)
               {
               // Names are rewritten through the rewriter with this builder's context and request;
               // values are never rewritten.
               name = wsrpUrlRewriter.rewriteName(servletContext, request, name);
               }
            // Each value becomes a separate pair. A null value list throws NullPointerException in
            // the loop below.
            List<String> values = entry.getValue();
            for (String value : values)
               {
               addParameter(name, value, encode);
               }
            }
         }

      /**
       * <p>
       * Gets the final query string.
       * </p>
       * 
       * @return the query string
       */
      public String getQueryString()
         {
         // Uses MutableURI's default context, so the separator follows that default instead of an
         // explicit choice; toString relies on this.
         URIContext uriContext = MutableURI.getDefaultContext();
         return url.getQuery(uriContext);
         }

      /**
       * <p>
       * Gets the final query string.
       * </p>
       * 
       * @param useAmpEntity
       *           true to make &amp; separator, false to make just &.
       * 
       * @return the query string
       */
      public String getQueryString(boolean useAmpEntity)
         {
         // A fresh context per call makes the separator choice apply only to this result and
         // leaves the shared default context unchanged.
         URIContext uriContext = new URIContext();
         uriContext.setUseAmpEntity(useAmpEntity);
         return url.getQuery(uriContext);
         }

      /**
       * Returns the same string as getQueryString(), which makes a builder print as its current
       * query.
       */
      public String toString()
         {
         return getQueryString();
         }

      }

   }
