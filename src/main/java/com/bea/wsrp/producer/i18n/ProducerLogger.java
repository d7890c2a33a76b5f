/*
 * Every public method builds its message by string concatenation, so each Object argument prints
 * through its toString and null prints as "null". The method then hands the message, a level and
 * an optional Throwable to one shared Logger. SEVERE is used for a failed configuration load and a
 * failed request, INFO for state reports, and WARNING for everything else.
 */
package com.bea.wsrp.producer.i18n;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The producer's log messages: one plain-English sentence per event, logged through
 * java.util.logging under the logger "com.bea.wsrp.producer".
 */
public final class ProducerLogger
{
   /**
    * Logger.getLogger returns the logger registered under that name, so handlers and levels
    * configured for that name apply to all these messages.
    */
   private static final Logger logger = Logger.getLogger("com.bea.wsrp.producer");

   /**
    * Not instantiable; all members are static.
    */
   private ProducerLogger()
   {
   }

   /**
    * A null Throwable logs the message alone with no stack trace. Whether anything is written at
    * all depends on the logger's level.
    */
   private static void log(Level level, String message, Throwable t)
   {
      logger.log(level, message, t);
   }

   public static void logErrorLoadingProducerConfig(Object webapp, Throwable t)
   {
      log(Level.SEVERE, "Web application " + webapp + " could not load its WSRP producer configuration.", t);
   }

   public static void logMissingProducerConfig(Object webapp)
   {
      // Logged at INFO because a missing file is not an error here; it only leaves the producer
      // switched off.
      log(Level.INFO, "Web application " + webapp + " has no WSRP producer configuration file, so the producer is not enabled.", null);
   }

   public static void internalServerError(Throwable t)
   {
      log(Level.SEVERE, "The producer failed to process a request.", t);
   }

   public static void invalidRegistrationPropertyLocation(Object webapp, Object file)
   {
      log(Level.WARNING, "Web application " + webapp + ": registration property descriptions in " + file
          + " are ignored; name them by property URI instead.", null);
   }

   public static void logRegistrationPropertyNotSaved(Object consumerName, Object propertyName, Object reason)
   {
      log(Level.WARNING, "Registration property " + propertyName + " of consumer " + consumerName + " was not saved: " + reason, null);
   }

   /**
    * The Container methods cover portlet adapter classes and the Handler methods below cover
    * service handler classes. Each one logs only the class name, not the exception.
    */
   public static void logContainerClassNotFountException(Object webapp, Object className)
   {
      log(Level.WARNING, "Web application " + webapp + ": portlet adapter class " + className + " was not found.", null);
   }

   public static void logContainerInstantiationException(Object webapp, Object className)
   {
      log(Level.WARNING, "Web application " + webapp + ": portlet adapter class " + className + " could not be created.", null);
   }

   public static void logContainerIllegalAccessException(Object webapp, Object className)
   {
      log(Level.WARNING, "Web application " + webapp + ": portlet adapter class " + className + " is not accessible.", null);
   }

   public static void logHandlerClassNotFountException(Object webapp, Object className)
   {
      log(Level.WARNING, "Web application " + webapp + ": service handler class " + className + " was not found.", null);
   }

   public static void logHandlerInstantiationException(Object webapp, Object className)
   {
      log(Level.WARNING, "Web application " + webapp + ": service handler class " + className + " could not be created.", null);
   }

   public static void logHandlerIllegalAccessException(Object webapp, Object className)
   {
      log(Level.WARNING, "Web application " + webapp + ": service handler class " + className + " is not accessible.", null);
   }

   public static void logPortalContextAdapterCouldNotBeInstantiated(Object className)
   {
      log(Level.WARNING, "The portal context adapter " + className + " could not be created.", null);
   }

   public static void logUnsupportedPortlet(Object webapp, Object portletHandle)
   {
      log(Level.INFO, "Web application " + webapp + ": portlet " + portletHandle + " is not offered, because this producer does not support its type.", null);
   }

   /**
    * filePath is the one skipped and otherPath the one kept, e.g. b.portlet is skipped because
    * a.portlet already uses the label.
    */
   public static void logDuplicateFile(Object webapp, Object filePath, Object otherPath)
   {
      log(Level.WARNING, "Web application " + webapp + ": " + filePath + " is skipped, because " + otherPath + " already uses its definition label.", null);
   }

   public static void registryPublishCredentialsNotFound(Object entapp, Object alias, Object publishUrl)
   {
      log(Level.WARNING, "Application " + entapp + " has no credentials under alias " + alias + " for registry " + publishUrl + ".", null);
   }

   public static void logSyncIntervalNotSet(Object webapp)
   {
      log(Level.INFO, "Web application " + webapp + " sets no registry sync interval, so the default is used.", null);
   }

   public static void logRegistryEnabled(Object webapp)
   {
      log(Level.INFO, "Web application " + webapp + " publishes its producer to a registry.", null);
   }

   public static void logRegistryDisabled(Object webapp)
   {
      log(Level.INFO, "Web application " + webapp + " does not publish its producer to a registry.", null);
   }

   public static void logRegistryInitialSyncDone(Object webapp, int size)
   {
      // size prints as a decimal number, e.g. "with 3 entries".
      log(Level.INFO, "Web application " + webapp + " finished its first registry sync with " + size + " entries.", null);
   }

   /**
    * This and the registry error methods below share one pattern: web application, registry URL,
    * and an exception whose stack trace is logged.
    */
   public static void logErrorSyncingWithRegistry(Object webapp, Object url, Throwable t)
   {
      log(Level.WARNING, "Web application " + webapp + " could not sync with registry " + url + ".", t);
   }

   public static void logErrorDeletingEntriesFromRegistry(Object webapp, Object url, Throwable t)
   {
      log(Level.WARNING, "Web application " + webapp + " could not delete entries from registry " + url + ".", t);
   }

   public static void logErrorUpdatingEntriesFromRegistry(Object webapp, Object url, Throwable t)
   {
      log(Level.WARNING, "Web application " + webapp + " could not update entries in registry " + url + ".", t);
   }

   public static void logErrorAddingEntriesToRegistry(Object webapp, Object url, Throwable t)
   {
      log(Level.WARNING, "Web application " + webapp + " could not add entries to registry " + url + ".", t);
   }

   public static void logErrorSettingUpProducerInRegistry(Object webapp, Object url, Throwable t)
   {
      log(Level.WARNING, "Web application " + webapp + " could not set up its producer in registry " + url + ".", t);
   }

   /**
    * Unlike the methods above, this takes no Throwable, so the cause of the failure is not logged.
    */
   public static void logUnableToConnectToRegistry(Object webapp, Object url)
   {
      log(Level.WARNING, "Web application " + webapp + " cannot reach registry " + url + ".", null);
   }

   public static void logUnableToAuthenticate81CompatSaml(Throwable t)
   {
      log(Level.WARNING, "The SAML assertion of an older consumer could not be authenticated.", t);
   }

   /**
    * Same text as the method above, for when no exception is at hand.
    */
   public static void logUnableToAuthenticate81CompatSamlNoException()
   {
      log(Level.WARNING, "The SAML assertion of an older consumer could not be authenticated.", null);
   }

   public static void logBookNotResolved(Object path, Throwable t)
   {
      // Only t.getMessage() goes into the text and no Throwable is passed on, so the stack trace
      // is dropped. t must not be null, or getMessage throws NullPointerException.
      log(Level.WARNING, "Book " + path + " is not offered, because it could not be resolved: " + t.getMessage(), null);
   }
}
