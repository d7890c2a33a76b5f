/*
 * Loads the producer configuration XML from the web application into one shared object and serves
 * its settings through getters. getInstance(ServletContext) loads it the first time and registers
 * a lifecycle listener that clears it when the context is destroyed. Both getInstance overloads
 * reload it when the backing file's modification time moves forward, which is only possible when
 * the resource resolves to a file URL. load parses under the class lock, copies settings into a
 * new object, rebuilds the static user-property maps, reads the WSDL templates for port addresses,
 * and only then publishes the object. The static user-property maps are also rebuilt by
 * addJavaPortletUserItems and clearJavaPortletUserItems, and Java portlet descriptions always win
 * over config-file descriptions for the same language.
 */
package com.bea.wsrp.producer.config;

import com.bea.netuix.util.ServletLifecycleListener;
import com.bea.netuix.util.ServletLifecycleService;
import com.bea.p13n.util.VersioningXMLStreamReader;
import com.bea.p13n.util.debug.Debug;
import com.bea.portlet.container.dd.portlet.DescriptionType;
import com.bea.portlet.container.dd.portlet.UserAttributeType;
import com.bea.wsrp.producer.i18n.ProducerLogger;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.producer.types.wsrp_producer_config.AllNoneSpecified;
import com.bea.wsrp.producer.types.wsrp_producer_config.RegistrationPropertyDescriptionType;
import com.bea.wsrp.producer.types.wsrp_producer_config.RequiredUserPropertiesType;
import com.bea.wsrp.producer.types.wsrp_producer_config.WsrpProducerConfigDocument;
import com.bea.wsrp.producer.wsdl.UrlInfo;
import com.bea.wsrp.util.DescriptorUtils;
import com.bea.wsrp.util.ServerAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndDocument;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.beehive.netui.core.urltemplates.URLTemplate;
import org.apache.beehive.netui.core.urltemplates.URLTemplatesFactory;
import org.apache.beehive.netui.pageflow.PageFlowUtils;
import org.apache.xmlbeans.XmlException;

/**
 * Instances are created only by load, which copies every setting in before publishing; the
 * property URIs and the complex-producer flag are computed on first use instead.
 */
public class ProducerConfig
{
   /**
    * Language key used whenever a description has a null or empty lang attribute.
    */
   private static final String DEFAULT_LANG = "en";
   private static final Debug debug = Debug.getInstance(ProducerConfig.class);
   private static final ProducerExceptionTextFormatter formatter = new ProducerExceptionTextFormatter();

   private static final String FILE_PROTOCOL = "file";
   private static final String PRODUCER_CONFIG_FILE = "/WEB-INF/wsrp-producer-config.xml";
   private static final String WSDL_TEMPLATE = "wsrp-wsdl-template.wsdl";
   private static final String WSDL_V2_TEMPLATE = "wsrp-wsdl-template-v2.wsdl";
   /**
    * Keeps the missing-config message in getInstance(ServletContext) to one per class load; load
    * logs its own message on each call that finds no resource.
    */
   private static boolean logOnce = true;
   /**
    * Class name probed by isComplexProducer; its presence on the classpath is the only thing
    * tested.
    */
   private static final String PORTAL_CONTEXT_ADAPTER = "com.bea.wsrp.producer.adapter.context.PortalContextAdapter";

   /**
    * One-entry namespace map handed to VersioningXMLStreamReader when load parses the config.
    */
   private static Map<String, String> versionMap = new HashMap<String, String>(1);
   /**
    * A single entry keyed "*" whose description map holds only "en" -> "All Properties"; load
    * copies it into both user maps when the required-user-properties value is ALL.
    */
   private static final Map<String, Map<String, String>> ALL_PROPERTY;

   static
   {
      versionMap.put("http://www.bea.com/servers/weblogic/wsrp-producer-config/8.0",
                     "http://www.bea.com/servers/weblogic/wsrp-producer-config/9.0");
      // Both the outer and inner maps are built mutable and then wrapped as unmodifiable, so the
      // constant cannot be changed after class initialization.
      Map<String, Map<String, String>> tmpAllProp = new HashMap<String, Map<String, String>>(1);
      Map<String, String> tmpAllPropDesc = new LinkedHashMap<String, String>(1);
      tmpAllPropDesc.put("en", "All Properties");
      tmpAllProp.put("*", Collections.unmodifiableMap(tmpAllPropDesc));
      ALL_PROPERTY = Collections.unmodifiableMap(tmpAllProp);
   }

   /**
    * Applied by load when the registration element has no strict attribute.
    */
   private static final boolean DEFAULT_STRICT_REGISTRATION = false;

   /**
    * Volatile so threads that read it outside the class lock see the latest object assigned by
    * load, which assigns only a fully filled config.
    */
   private static volatile ProducerConfig instance = null;
   /**
    * Set only when the config resource resolves to a file: URL; while it is null, neither
    * getInstance overload ever reloads.
    */
   private static File producerConfigFile = null;
   /**
    * File timestamp recorded at the last load attempt; a reload happens only when the file's
    * current time is strictly greater.
    */
   private static long lastModified = 0;

   /**
    * Static user-property maps, keyed by property name, with each value mapping a language to a
    * description. Java portlet items come from addJavaPortletUserItems, producer items come from
    * the config file, and merged combines both. All three are changed under the class lock and
    * survive reloads.
    */
   private static final Map<String, Map<String, String>> javaPortletUserItems = new HashMap<String, Map<String, String>>();
   private static final Map<String, Map<String, String>> producerUserItems = new HashMap<String, Map<String, String>>();
   /**
    * Cleared and refilled in place rather than replaced, so the read-only view below always
    * reflects the current contents.
    */
   private static final Map<String, Map<String, String>> mergedUserItems = new HashMap<String, Map<String, String>>();

   // read-only view of mergedUserItems handed out to external clients
   private static final Map<String, Map<String, String>> externalMergedUserItems =
      Collections.unmodifiableMap(mergedUserItems);

   private static final boolean DEFAULT_ALLOW_GET_REGISTRATION_PROPERTY_VALUES = true;

   /**
    * Context of the load that built this object; getInstance() reuses it to reload, and
    * getWsdlTemplate uses it to find URL templates.
    */
   private ServletContext servletContext;
   /**
    * Kept so that locales, the offer-portlets default and property URIs can be read from the
    * parsed document on demand.
    */
   private WsrpProducerConfigDocument doc = null;
   /**
    * Together with isComplex, caches the classpath probe in isComplexProducer so it runs once per
    * config object.
    */
   private boolean isComplexCheckRequired = true;
   private boolean isComplex;

   private String description;
   private boolean isRegistrationPortSecure;
   private boolean requiresRegistration;
   private boolean isPortletManagementPortSecure;
   private boolean supportsPortletManagement;
   private boolean isServiceDescriptionPortSecure;
   private boolean supportsMethodGet;
   private boolean isMarkupPortSecure;
   private boolean rewriteUrls;
   private boolean returnMarkupDuringInteraction;
   private boolean acceptsMime;
   private WsrpProducerConfigDocument.WsrpProducerConfig.ServiceConfig.Markup.Transport.Enum markupTransport;
   /**
    * These initial values do not matter in practice, because load always overwrites both from the
    * service config.
    */
   private boolean offerExtensions = true;
   private boolean enabled = true;

   /**
    * Marks that propertySetUris has been built, so an empty URI list is not rebuilt on every call.
    */
   private boolean parsedPropertiesDoc = false;
   private boolean allowAnonymousUsers;
   private boolean deployWLPHandlers;

   // the URIs for property sets passed in the producer config file
   private List<String> propertySetUris;
   private boolean strictRegistration = DEFAULT_STRICT_REGISTRATION;
   private boolean isolateSessionCookiesForLocalConsumer = false;
   private boolean allowGetRegistrationPropertyValues = DEFAULT_ALLOW_GET_REGISTRATION_PROPERTY_VALUES;
   /**
    * Port name to address and security flag, filled by extractTemplates; it stays empty if neither
    * template resource exists.
    */
   private Map<String, UrlInfo> wsdlTemplates;

   /**
    * Private so that load is the only place a config is built and published.
    */
   private ProducerConfig(WsrpProducerConfigDocument doc)
   {
      this.doc = doc;
   }

   /**
    * Never performs a first load, so it returns null until getInstance(ServletContext) has
    * succeeded. It reloads only when an instance and a tracked file both exist and the file is
    * newer, using the context stored in the current instance. If that reload fails, the error is
    * logged and the previous instance stays in place, because load assigns instance only after it
    * succeeds.
    */
   public static ProducerConfig getInstance()
   {
      if (instance != null && producerConfigFile != null)
      {
         if (producerConfigFile.lastModified() > lastModified)
         {
            if (debug.ON)
               debug.out("New " + producerConfigFile + " found, loading it");
            // The timestamp is taken before load runs, so a broken edit is reported once instead
            // of on every call until the file changes again.
            lastModified = producerConfigFile.lastModified();
            try
            {
               load(instance.servletContext);
            }
            catch (Throwable t)
            {
               ProducerLogger.logErrorLoadingProducerConfig(ServerAdapter.getWebAppName(instance.servletContext), t);
            }
         }
      }
      return instance;
   }

   /**
    * Until a config is loaded, each call tries to load it; the call that loads it registers a
    * listener that clears the instance on context destroy. Later calls only reload when the file
    * on disk is newer. Returns null when no configuration could be loaded.
    */
   public static ProducerConfig getInstance(ServletContext servletContext)
   {
      // Set only when the config resource is absent.
      boolean failureLogged = false;
      if (instance == null)
      {
         try
         {
            // The URL is used only to decide whether the file can be tracked for reloads; the
            // content itself is read later by load through getResourceAsStream.
            URL url = servletContext.getResource(PRODUCER_CONFIG_FILE);
            if (url == null)
            {
               if (logOnce)
               {
                  ProducerLogger.logMissingProducerConfig(ServerAdapter.getWebAppName(servletContext));
                  logOnce = false;
               }
               failureLogged = true;
            }
            else if (FILE_PROTOCOL.equals(url.getProtocol()))
            {
               // Remembering the file and its time here lets later calls compare timestamps and
               // reload after edits on disk.
               producerConfigFile = new File(url.toURI());
               lastModified = producerConfigFile.lastModified();
            }
         }
         catch (IOException | URISyntaxException e)
         {
            // A URL that cannot be converted only leaves file tracking off; load below still runs.
            debug.out(e);
         }
         try
         {
            // load runs even when the resource was not found; it then logs the absence itself and
            // returns, leaving instance null.
            load(servletContext);
         }
         catch (Throwable t)
         {
            ProducerLogger.logErrorLoadingProducerConfig(ServerAdapter.getWebAppName(servletContext), t);
         }

         try
         {
            // The listener is added only after a successful load from the null state; later calls
            // take the reload branch and do not add another.
            if (instance != null)
               ServletLifecycleService.addServletLifecycleListener(servletContext, new ServletLifecycleListenerImpl());
         }
         catch (ServletException cause)
         {
            ProducerLogger.internalServerError(cause);
         }
      }
      else if (producerConfigFile != null)
      {
         if (producerConfigFile.lastModified() > lastModified)
         {
            if (debug.ON)
               debug.out("New " + producerConfigFile + " found, loading it");
            lastModified = producerConfigFile.lastModified();
            try
            {
               load(servletContext);
            }
            catch (Throwable t)
            {
               ProducerLogger.logErrorLoadingProducerConfig(ServerAdapter.getWebAppName(servletContext), t);
            }
         }
      }
      assert (instance != null || failureLogged);
      return instance;
   }

   /**
    * Called from the lifecycle listener; the next getInstance(ServletContext) will find instance
    * null and load again. producerConfigFile and lastModified are left as they are.
    */
   private static void destroyInternal()
   {
      instance = null;
   }

   /**
    * Holds the class lock for the whole parse so that concurrent reloads and user-item edits
    * cannot interleave. Parse and validation errors propagate to the getInstance callers, which
    * log them. A missing resource returns without touching instance.
    */
   private static void load(ServletContext servletContext) throws XmlException, XMLStreamException, IOException
   {
      WsrpProducerConfigDocument.WsrpProducerConfig wsrpProducerConfig;
      synchronized (ProducerConfig.class)
      {
         InputStream is = null;
         try
         {
            is = servletContext.getResourceAsStream(PRODUCER_CONFIG_FILE);
            if (is == null)
            {
               ProducerLogger.logMissingProducerConfig(ServerAdapter.getWebAppName(servletContext));
               return;
            }
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            // With external entities turned off, the parser does not pull in content referenced by
            // entity declarations in the config.
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(is);
            VersioningXMLStreamReader versioningStreamReader = new VersioningXMLStreamReader(reader, versionMap);
            WsrpProducerConfigDocument document = WsrpProducerConfigDocument.Factory.parse(versioningStreamReader);
            // Validation runs before any field or static map is touched, so if it throws, the
            // published instance and the user maps are left unchanged.
            DescriptorUtils.validate(ServerAdapter.getWebAppName(servletContext), PRODUCER_CONFIG_FILE, document);
            // The fields below are filled on a new object, which replaces the shared instance only
            // once it is complete.
            ProducerConfig config = new ProducerConfig(document);
            config.servletContext = servletContext;
            wsrpProducerConfig = document.getWsrpProducerConfig();
            com.bea.wsrp.producer.types.wsrp_producer_config.WsrpProducerConfigDocument.WsrpProducerConfig.ServiceConfig serviceConfig = wsrpProducerConfig.getServiceConfig();
            com.bea.wsrp.producer.types.wsrp_producer_config.WsrpProducerConfigDocument.WsrpProducerConfig.ServiceConfig.Markup markup = serviceConfig.getMarkup();
            com.bea.wsrp.producer.types.wsrp_producer_config.WsrpProducerConfigDocument.WsrpProducerConfig.ServiceConfig.Registration registration = serviceConfig.getRegistration();
            // Property descriptions placed under registration are only reported with a warning;
            // they are never stored.
            RegistrationPropertyDescriptionType[] xmlDescs = registration.getPropertyDescriptionArray();
            // log a message if PropertyDescription elements are given in the registration section
            if (xmlDescs != null && xmlDescs.length > 0)
            {
               ProducerLogger.invalidRegistrationPropertyLocation(
                  ServerAdapter.getWebAppName(servletContext),
                  PRODUCER_CONFIG_FILE);
            }
            // Everything from here down to the publish step writes to the new object, so readers
            // of the old instance see no partial values.
            config.description = wsrpProducerConfig.getDescription();
            config.isRegistrationPortSecure = registration.getSecure();
            config.requiresRegistration = registration.getRequired();
            config.allowGetRegistrationPropertyValues = registration.getAllowGetRegistrationPropertyValues();
            com.bea.wsrp.producer.types.wsrp_producer_config.WsrpProducerConfigDocument.WsrpProducerConfig.ServiceConfig.PortletManagement portletManagement = serviceConfig.getPortletManagement();
            config.isPortletManagementPortSecure = portletManagement.getSecure();
            config.supportsPortletManagement = portletManagement.getRequired();
            com.bea.wsrp.producer.types.wsrp_producer_config.WsrpProducerConfigDocument.WsrpProducerConfig.ServiceConfig.ServiceDescription serviceDescription = serviceConfig.getServiceDescription();
            config.isServiceDescriptionPortSecure = serviceDescription.getSecure();
            config.supportsMethodGet = serviceDescription.getSupportsMethodGet();
            config.isMarkupPortSecure = markup.getSecure();
            config.rewriteUrls = markup.getRewriteUrls();
            config.returnMarkupDuringInteraction = markup.getReturnMarkupDuringInteraction();
            config.acceptsMime = markup.getAcceptsMime();
            config.markupTransport = markup.getTransport();
            config.offerExtensions = serviceConfig.getOfferExtensions();
            config.enabled = serviceConfig.getEnabled();
            config.isolateSessionCookiesForLocalConsumer = markup.getIsolateSessionCookiesForLocalConsumer();

            WsrpProducerConfigDocument.WsrpProducerConfig.Security security =
               wsrpProducerConfig.getSecurity();
            // When the security section is missing, anonymous users are allowed and handlers are
            // deployed.
            if (security != null)
            {
               config.allowAnonymousUsers = security.getAllowAnonymousUsers();
               config.deployWLPHandlers = security.getDeployWLPHandlers();
            }
            else
            {
               config.allowAnonymousUsers = true;
               config.deployWLPHandlers = true;
            }

            // The default is reassigned explicitly, so the result depends only on whether the
            // attribute is set.
            if (registration.isSetStrict())
            {
               config.strictRegistration = registration.getStrict();
            }
            else
            {
               config.strictRegistration = DEFAULT_STRICT_REGISTRATION;
            }

            // Each branch rebuilds merged from the Java portlet items and clears the producer
            // items. When the element is null or NONE, merged holds Java items only. ALL adds the
            // "*" entry to both maps. SPECIFIED merges each named property.
            RequiredUserPropertiesType reqProps = wsrpProducerConfig.getRequiredUserProperties();

            if (reqProps == null || reqProps.getProperties().equals(AllNoneSpecified.NONE))
            {
               mergedUserItems.clear();
               mergedUserItems.putAll(javaPortletUserItems);
               producerUserItems.clear();
            }
            else if (reqProps.getProperties().equals(AllNoneSpecified.ALL))
            {
               mergedUserItems.clear();
               mergedUserItems.putAll(javaPortletUserItems);
               producerUserItems.clear();
               producerUserItems.putAll(ALL_PROPERTY);
               mergedUserItems.putAll(ALL_PROPERTY);
            }
            else if (reqProps.getProperties().equals(AllNoneSpecified.SPECIFIED))
            {
               // reset mergedUserItems to Java hard-coded items
               mergedUserItems.clear();
               mergedUserItems.putAll(javaPortletUserItems);
               producerUserItems.clear();

               // Example: the Java items hold user.name {en: Name} and the spec gives user.name
               // {en: User, de: Benutzer}. Producer items keep {en: User, de: Benutzer}, while
               // merged becomes {en: Name, de: Benutzer}.
               RequiredUserPropertiesType.SpecifiedProperty[] specs = reqProps.getSpecifiedPropertyArray();
               // now merge the deployment descriptor items
               for (RequiredUserPropertiesType.SpecifiedProperty spec : specs)
               {
                  String name = spec.getName();
                  RequiredUserPropertiesType.SpecifiedProperty.Description[] descriptionArray = spec.getDescriptionArray();
                  if (descriptionArray == null)
                  {

                     // Do not apply the null mask for a given Java attribute. (If the attribute does
                     // not have a Java mapping, then just add it to the mergedUserItems)
                     //
                     if (!javaPortletUserItems.containsKey(name))
                     {
                        Map<String, String> descs = new LinkedHashMap<String, String>();
                        mergedUserItems.put(name, descs);
                     }
                  }
                  else
                  {
                     Map<String, String> descs = new LinkedHashMap<String, String>(descriptionArray.length);
                     for (RequiredUserPropertiesType.SpecifiedProperty.Description description : descriptionArray)
                     {
                        String lang = description.getLang();
                        // A blank language becomes "en"; when two descriptions share a language,
                        // the later one overwrites the earlier in the map.
                        if (lang == null || lang.length() == 0)
                        {
                           lang = DEFAULT_LANG;
                        }
                        descs.put(lang, description.getStringValue());
                     }
                     producerUserItems.put(name, descs);

                     Map<String, String> javaPortletDescs = javaPortletUserItems.get(name);
                     if (javaPortletDescs == null)
                     {
                        mergedUserItems.put(name, descs);
                     }
                     else
                     {
                        // merge descriptions to give preference to java descriptions in case of a collision
                        Map<String, String> newDescs = new LinkedHashMap<String, String>(descs.size() + javaPortletDescs.size());
                        newDescs.putAll(javaPortletDescs);
                        for (Map.Entry<String, String> entry : descs.entrySet())
                        {
                           if (!newDescs.containsKey(entry.getKey()))
                           {
                              newDescs.put(entry.getKey(), entry.getValue());
                           }
                        }
                        mergedUserItems.put(name, newDescs);
                     }
                  }
               }
            }

            if (debug.ON)
               debug.out(servletContext.getServletContextName() + " requiredUserProperties: " + mergedUserItems);
            // Templates are read before publishing, so getWsdlTemplateMappings on a published
            // instance never returns null.
            config.extractTemplates(servletContext);
            // This single assignment publishes the new config; it is skipped whenever an earlier
            // step threw.
            instance = config;

         }
         finally
         {
            try
            {
               // The stream is closed in finally; a failure to close is only debug-logged and
               // never masks the load result.
               if (is != null)
               {
                  is.close();
               }
            }
            catch (IOException ignore)
            {
               debug.out(ignore);
            }
         }
      }
   }

   public String getDescription()
   {
      return description;
   }


   public boolean isRegistrationPortSecure()
   {
      return isRegistrationPortSecure;
   }

   public boolean getRequiresRegistration()
   {
      return requiresRegistration;
   }

   public boolean isPortletManagementPortSecure()
   {
      return isPortletManagementPortSecure;
   }

   public boolean getSupportsPortletManagement()
   {
      return supportsPortletManagement;
   }

   public boolean isServiceDescriptionPortSecure()
   {
      return isServiceDescriptionPortSecure;
   }

   public boolean getSupportsMethodGet()
   {
      return supportsMethodGet;
   }

   public boolean isMarkupPortSecure()
   {
      return isMarkupPortSecure;
   }

   public boolean getRewriteUrls()
   {
      return rewriteUrls;
   }

   public boolean getReturnMarkupDuringInteraction()
   {
      return returnMarkupDuringInteraction;
   }

   public boolean getAcceptsMime()
   {
      return acceptsMime;
   }

   public boolean getOfferExtensions()
   {
      return offerExtensions;
   }

   public boolean isEnabled()
   {
      return enabled;
   }

   public WsrpProducerConfigDocument.WsrpProducerConfig.ServiceConfig.Markup.Transport.Enum getMarkupTransport()
   {
      return markupTransport;
   }

   /**
    * Read from the parsed document on every call rather than cached at load time.
    */
   public String[] getSupportedLocales()
   {
      return doc.getWsrpProducerConfig().getSupportedLocales().getLocaleArray();
   }

   /**
    * Returns true when the offer-portlets element is absent; otherwise it returns the element's
    * default value.
    */
   public boolean getOfferRemoteDefault()
   {
      if (doc.getWsrpProducerConfig().getOfferPortlets() != null)
      {
         return doc.getWsrpProducerConfig().getOfferPortlets().getDefault();
      }
      // default default is true
      return true;
   }

   /**
    * Built once per config object from the registration property URIs. It returns the same list on
    * every later call, and an empty list rather than null when there are none.
    */
   public List<String> getRegistrationPropertyUris()
   {
      if (!parsedPropertiesDoc)
      {
         String[] uris = doc.getWsrpProducerConfig().getServiceConfig().getRegistration().getPropertyUriArray();
         if (uris.length > 0)
         {
            propertySetUris = new ArrayList<String>(uris.length);
            for (String uri : uris)
            {
               propertySetUris.add(uri);
            }
         }
         else
         {
            // make sure we don't reparse the empty elements if not found
            propertySetUris = new ArrayList<String>(0);
         }
         parsedPropertiesDoc = true;
      }

      return propertySetUris;
   }

   public Map<String, UrlInfo> getWsdlTemplateMappings()
   {
      return wsdlTemplates;
   }

   /**
    * Uses the URL templates factory registered on the context, or creates, loads and registers one
    * if there is none. The name is looked up in the wsrp-producer-wsdl-url-templates group,
    * prefixed with "secure-" when isSecure is true, so name "markup" becomes "secure-markup". It
    * throws IllegalStateException when the lookup finds no template reference.
    */
   public URLTemplate getWsdlTemplate(String name, boolean isSecure)
   {
      URLTemplatesFactory urlTemplatesFactory = URLTemplatesFactory.getURLTemplatesFactory(servletContext);
      String urlTemplateRef = null;
      if (urlTemplatesFactory == null)
      {
         urlTemplatesFactory = PageFlowUtils.createURLTemplatesFactory(servletContext);
         urlTemplatesFactory.load(servletContext);
         URLTemplatesFactory.initServletContext(servletContext, urlTemplatesFactory);
      }

      if (isSecure)
      {
         urlTemplateRef = urlTemplatesFactory.getTemplateNameByRef("wsrp-producer-wsdl-url-templates", "secure-" +
            name);
      }
      else
      {
         urlTemplateRef = urlTemplatesFactory.getTemplateNameByRef("wsrp-producer-wsdl-url-templates", name);
      }
      if (urlTemplateRef == null)
      {
         throw new IllegalStateException(
            formatter.wsdlUrlTemplateRefGroupMissing(ServerAdapter.getWebAppName(servletContext)));
      }
      return urlTemplatesFactory.getURLTemplate(urlTemplateRef);
   }

   /**
    * Returns the shared unmodifiable view: callers cannot change the outer map, but they do see
    * later changes made by load or by the add and clear methods.
    */
   public Map<String, Map<String, String>> getRequiredUserProperties()
   {
      return externalMergedUserItems;
   }

   /**
    * Any Exception from the class lookup counts as not complex; the result is cached for the life
    * of this config object.
    */
   public boolean isComplexProducer()
   {
      if (isComplexCheckRequired)
      {
         try
         {
            Class.forName(PORTAL_CONTEXT_ADAPTER);
            isComplex = true;
         }
         catch (Exception e)
         {
            isComplex = false;
         }
         isComplexCheckRequired = false;
      }

      return isComplex;
   }

   public boolean isStrictRegistration()
   {
      return strictRegistration;
   }

   public boolean isGetRegistrationPropertyValuesAllowed()
   {
      return allowGetRegistrationPropertyValues;
   }

   /**
    * A fresh map is made for each config; the v2 template is read second, so a port name found in
    * both keeps the v2 address.
    */
   private void extractTemplates(ServletContext servletContext)
   {
      wsdlTemplates = new HashMap<String, UrlInfo>();
      extractFrom(WSDL_TEMPLATE, servletContext);
      extractFrom(WSDL_V2_TEMPLATE, servletContext);
   }

   /**
    * Walks the template's StAX events. A port element records the current port name and picks that
    * port's security flag from the matching getter, and each following address element stores its
    * location under that name. A missing resource returns quietly; a parse error is debug-logged,
    * and the entries collected before it are kept.
    */
   private void extractFrom(String template, ServletContext servletContext)
   {
      InputStream inputStream = null;
      try
      {
         inputStream = servletContext.getResourceAsStream(template);
         if (inputStream == null) return;
         XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
         xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
         XMLEventReader reader = xmlInputFactory.createXMLEventReader(inputStream);
         String portName = null;
         boolean isSecure = false;
         while (reader.hasNext())
         {
            XMLEvent nextEvent = reader.nextEvent();
            if (nextEvent instanceof StartDocument || nextEvent instanceof EndDocument)
            {
               //don't do anything; only start elements are of interest
               continue;
            }
            else if (nextEvent instanceof StartElement)
            {
               StartElement startElement = (StartElement) nextEvent;
               // Only the local part is compared, so the namespace prefix used in the template
               // makes no difference.
               if (startElement.getName().getLocalPart().equals("port"))
               {
                  QName attrName = new QName("name");
                  Attribute attribute = startElement.getAttributeByName(attrName);
                  portName = attribute.getValue();
                  if ("WSRPServiceDescriptionService".equals(portName) ||
                     "WSRP_v2_ServiceDescription_Service".equals(portName))
                  {
                     isSecure = isServiceDescriptionPortSecure();
                  }
                  else
                  {
                     if ("WSRPBaseService".equals(portName)
                        || "WSRP_v2_Markup_Service".equals(portName))
                     {
                        isSecure = isMarkupPortSecure();
                     }
                     else
                     {
                        if ("WSRPRegistrationService".equals(portName) || "WSRP_v2_Registration_Service".equals(portName))
                        {
                           isSecure = isRegistrationPortSecure();
                        }
                        else
                        {
                           if ("WSRPPortletManagementService".equals(portName) || "WSRP_v2_PortletManagement_Service".equals(portName))
                           {
                              isSecure = isPortletManagementPortSecure();
                           }
                        }
                     }
                  }

                  // WLP specific port.
                  if (!getAcceptsMime()
                     && !getOfferExtensions()
                     && !WsrpProducerConfigDocument.WsrpProducerConfig.ServiceConfig.Markup.Transport.ATTACHMENT.equals(getMarkupTransport())
                     && "WLP_WSRP_Ext_Service".equals(attribute.getValue()))
                  {
                     // The extension port takes the markup port's security only when MIME,
                     // extensions and attachment transport are all off.
                     isSecure = isMarkupPortSecure();
                  }
               }
               else
               {
                  if (startElement.getName().getLocalPart().equals("address"))
                  {
                     // An address seen before any port element has no name to be stored under, so
                     // it is skipped.
                     if (portName == null)
                     {
                        continue;
                     }
                     QName attrName = new QName("location");
                     Attribute attribute = startElement.getAttributeByName(attrName);
                     String value = attribute.getValue();
                     UrlInfo urlInfo = new UrlInfo(value, isSecure);
                     // If a port has several address elements, the last one read replaces the
                     // earlier ones.
                     wsdlTemplates.put(portName, urlInfo);
                  }
               }
            }
         }
      }
      catch (XMLStreamException xmlse)
      {
         debug.out(xmlse);
      }
      finally
      {
         if (inputStream != null)
         {
            try
            {
               inputStream.close();
            }
            catch (IOException ioe)
            {
               debug.out(ioe);
            }
         }
      }

      // Debug-only dump of every collected port mapping.
      if (debug.ON)
      {
         debug.out("Collected " + wsdlTemplates.size() + " templates");
         for (String key : wsdlTemplates.keySet())
         {
            debug.out(key + ": " + wsdlTemplates.get(key));
         }
      }
   }

   public boolean isAllowAnonymousUsers()
   {
      return allowAnonymousUsers;
   }

   public boolean isDeployWLPHandlers()
   {
      return deployWLPHandlers;
   }

   public boolean isIsolateSessionCookiesForLocalConsumer()
   {
      return isolateSessionCookiesForLocalConsumer;
   }

   /**
    * Afterwards merged holds only the config-file items, such as the "*" entry under ALL; the same
    * map objects are reused so the external view stays current.
    */
   public void clearJavaPortletUserItems()
   {
      synchronized (ProducerConfig.class)
      {
         javaPortletUserItems.clear();

         // reset mergedUserItems to those items defined in the Producer deployment descriptor
         mergedUserItems.clear();
         mergedUserItems.putAll(producerUserItems);
      }
   }

   /**
    * Replaces all previous Java items rather than adding to them. Merged is rebuilt from the
    * producer items, and then each Java item is overlaid language by language with the Java text
    * winning. Example: producer {de: Benutzer, en: User} plus Java {en: Name} gives {en: Name, de:
    * Benutzer}, with Java entries first. load applies the same precedence when it merges in the
    * other direction.
    */
   public void addJavaPortletUserItems(UserAttributeType[] userAttributeTypes)
   {
      // First, add/override the user items defined in the Producer deployment descriptor
      // with Java-specified entries.
      //
      // Then, merge any deployment descriptor items.

      synchronized (ProducerConfig.class)
      {
         // NOTE: re-initialization should not re-create the containers but rather
         // should re-use existing ones so that external clients don't
         // receive a stale list.

         // remove existing user items if any.
         javaPortletUserItems.clear();

         // re-initialize mergedUserItems using the Producer deployment descriptor
         mergedUserItems.clear();
         mergedUserItems.putAll(producerUserItems);

         // add JavaPortlet-based user items
         for (UserAttributeType userAttr : userAttributeTypes)
         {
            // If a name appears twice, the later attribute replaces the earlier in the Java items,
            // but merged still keeps the earlier one's descriptions for any languages the later
            // one lacks.
            String name = userAttr.getName().getStringValue();

            DescriptionType[] descriptions = userAttr.getDescriptionArray();
            Map<String, String> descs;
            if (descriptions != null)
            {
               descs = new LinkedHashMap<String, String>(descriptions.length);
               for (DescriptionType description : descriptions)
               {
                  String lang = description.getLang();
                  if (lang == null || lang.length() == 0)
                  {
                     lang = DEFAULT_LANG;
                  }
                  descs.put(lang, description.getStringValue());
               }
            }
            else
            {
               descs = new LinkedHashMap<String, String>();
            }

            // store in javaPortletUserItems
            javaPortletUserItems.put(name, descs);

            // replace any descriptions in mergedUserItems that didn't have the same language but favor all the
            // Java descriptions
            Map<String, String> producerDescs = mergedUserItems.get(name);
            if (producerDescs != null)
            {
               Map<String, String> newDescs = new LinkedHashMap<String, String>(producerDescs.size() + descs.size());
               newDescs.putAll(descs);
               for (Map.Entry<String, String> entry : producerDescs.entrySet())
               {
                  if (!newDescs.containsKey(entry.getKey()))
                  {
                     newDescs.put(entry.getKey(), entry.getValue());
                  }
               }
               mergedUserItems.put(name, newDescs);
            }
            else
            {
               // new mapping
               mergedUserItems.put(name, descs);
            }
         }
      }
   }

   /**
    * Registered by getInstance(ServletContext) after a first successful load; on context destroy
    * it clears only the shared instance, while the static user maps are left as they are.
    */
   private static final class ServletLifecycleListenerImpl extends ServletLifecycleListener
   {
      private static final long serialVersionUID = 1L;

      /**
       * The context argument is ignored; the single shared instance is dropped no matter which
       * context is being destroyed.
       */
      public void destroy(ServletContext servletContext)
      {
         ProducerConfig.destroyInternal();
      }
   }
}
