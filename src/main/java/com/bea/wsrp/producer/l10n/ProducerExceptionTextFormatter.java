/*
 * Builds the producer's exception and fault texts as fixed English sentences, one method per
 * message, by joining the caller's arguments into the sentence. The one shared instance has no
 * fields, so any thread may call it, and each call simply returns a new string. Every argument is
 * an Object turned into text by Java string concatenation, so a null shows as "null" and a
 * collection shows as its own toString. BookParser, for instance, passes its cycle-detection set
 * and the words "page" or "book".
 */
package com.bea.wsrp.producer.l10n;

/**
 * The producer's exception and fault texts: one plain-English sentence per message, with the
 * message's arguments filled in.
 */
public class ProducerExceptionTextFormatter
{
   /**
    * Created when the class loads; getInstance always returns this one object, and because the
    * class keeps no state, callers share nothing but the methods.
    */
   private static final ProducerExceptionTextFormatter INSTANCE = new ProducerExceptionTextFormatter();

   public static ProducerExceptionTextFormatter getInstance()
   {
      return INSTANCE;
   }

   /**
    * type is inserted as given: accessDenied("portlet", "p1") gives: Access to the portlet with
    * handle "p1" is denied.
    */
   public String accessDenied(Object type, Object handle)
   {
      return "Access to the " + type + " with handle \"" + handle + "\" is denied.";
   }

   public String notEntitled()
   {
      return "The user is not entitled to perform this operation.";
   }

   public String anonymousUserNotAllowed(Object operation)
   {
      return "Anonymous users may not call " + operation + " on this producer.";
   }

   public String associatePortletToConsumerError(Object registrationHandle, Object portletHandle)
   {
      return "Portlet \"" + portletHandle + "\" could not be associated with registration \"" + registrationHandle + "\".";
   }

   public String isPortletAssociatedError(Object registrationHandle, Object portletHandle)
   {
      return "Could not tell whether portlet \"" + portletHandle + "\" is associated with registration \"" + registrationHandle + "\".";
   }

   /**
    * The two request texts mirror each other: this one is for getInputStream after getReader, and
    * the next is for the reverse order.
    */
   public String canNotGetInputStreamAfterGettingReader()
   {
      return "getInputStream cannot be called after getReader on this request.";
   }

   public String canNotGetReaderAfterGettingInputStream()
   {
      return "getReader cannot be called after getInputStream on this request.";
   }

   public String contentTypeNotSet()
   {
      return "The response content type must be set before the response is written.";
   }

   /**
    * The two response-stream texts mirror each other: this one is for a getOutputStream call after
    * getWriter, and outputStreamAlreadyInUse is for getWriter after getOutputStream.
    */
   public String servletResponseGetWriterAlreadyCalled()
   {
      return "getOutputStream cannot be called after getWriter on this response.";
   }

   public String outputStreamAlreadyInUse()
   {
      return "getWriter cannot be called after getOutputStream on this response.";
   }

   public String responseLocked()
   {
      return "The response is locked and cannot be changed.";
   }

   public String unsupportedCharacterEncoding(Object encoding, Object supported)
   {
      return "Character encoding \"" + encoding + "\" is not supported; the supported encodings are:" + supported;
   }

   public String unsupportedMimeType(Object mimeType, Object supported)
   {
      return "MIME type \"" + mimeType + "\" is not supported; the supported types are:" + supported;
   }

   public String unsupportedMethod(Object method)
   {
      return "The method " + method + " is not supported.";
   }

   public String unsupportedOperation(Object operation)
   {
      return "The operation " + operation + " is not supported by this producer.";
   }

   /**
    * mimeTypes comes last, after a colon and a space, so it appears as its toString;
    * unsupportedWindowState builds the same shape with the window state in place of the mode.
    */
   public String unsupportedMode(Object portletHandle, Object mode, Object mimeTypes)
   {
      return "Portlet \"" + portletHandle + "\" does not support mode \"" + mode + "\" for MIME types: " + mimeTypes;
   }

   public String unsupportedWindowState(Object portletHandle, Object windowState, Object mimeTypes)
   {
      return "Portlet \"" + portletHandle + "\" does not support window state \"" + windowState + "\" for MIME types: " + mimeTypes;
   }

   public String unsupportedLocale(Object portletHandle, Object locales)
   {
      return "Portlet \"" + portletHandle + "\" supports none of the requested locales: " + locales;
   }

   public String missingTemplates(Object portletHandle)
   {
      return "The request for portlet \"" + portletHandle + "\" carries no URL templates, and the producer needs them to write URLs.";
   }

   public String templatesNotInSession(Object portletHandle, Object sessionId)
   {
      return "The URL templates for portlet \"" + portletHandle + "\" are not in session \"" + sessionId + "\"; send them again.";
   }

   public String dispatcherNotFound(Object port)
   {
      return "No request dispatcher was found for port \"" + port + "\".";
   }

   public String portNotFound(Object soapAction)
   {
      return "No port was found for SOAP action \"" + soapAction + "\".";
   }

   public String unsupportedPort(Object portName)
   {
      return "The port " + portName + " is not offered by this producer.";
   }

   public String unknownBodyType(Object bodyType)
   {
      return "The SOAP body element " + bodyType + " is not a known WSRP request.";
   }

   /**
    * Only the message is checked for null. With no message the sentence ends at the code, so
    * httpError(404, null) ends "HTTP error 404." and httpError(500, "boom") ends "HTTP error 500:
    * boom". A null code still prints as "null".
    */
   public String httpError(Object code, Object message)
   {
      return "The portlet returned HTTP error " + code + (message == null ? "." : ": " + message);
   }

   public String internalServerError(Object message)
   {
      return "The producer failed to process the request: " + message;
   }

   public String malformedSOAPRequest()
   {
      return "The SOAP request is malformed.";
   }

   public String requestNotUnderstood()
   {
      return "The request was not understood.";
   }

   /**
    * Overload of the no-argument text for when the request type is known:
    * requestNotUnderstood("getMarkup") gives: The request getMarkup was not understood.
    */
   public String requestNotUnderstood(Object requestType)
   {
      return "The request " + requestType + " was not understood.";
   }

   public String requestMethodNotSupported(Object method)
   {
      return "The HTTP method " + method + " is not supported.";
   }

   public String missingPortletHandle()
   {
      return "The request carries no portlet handle.";
   }

   public String missingRegistrationHandle()
   {
      return "The request carries no registration handle.";
   }

   public String invalidRegistrationHandle(Object registrationHandle)
   {
      return "The registration handle \"" + registrationHandle + "\" is not valid.";
   }

   public String modifyRegistrationRequired()
   {
      return "The registration must be modified before all the requested portlets can be offered.";
   }

   public String registrationPropertyNotRecognized()
   {
      return "The registration property is not recognized by this producer.";
   }

   /**
    * names is printed by its toString, so a collection shows as its bracketed list and an array
    * shows as its type and hash, not its elements.
    */
   public String registrationPropertiesNotFound(Object names)
   {
      return "These required registration properties are missing: " + names;
   }

   public String propertyTypeNotSupported(Object propertyName)
   {
      return "The type of property \"" + propertyName + "\" is not supported.";
   }

   public String invalidCookie()
   {
      return "The consumer must call initCookie before this request.";
   }

   public String invalidSessionId(Object sessionId)
   {
      return "The session \"" + sessionId + "\" is not valid.";
   }

   public String longSessionId(Object sessionId)
   {
      return "The session ID \"" + sessionId + "\" is too long.";
   }

   public String urlTemplateMissing(Object webappName, Object name)
   {
      return "Web application " + webappName + " has no URL template for \"" + name + "\".";
   }

   public String wsdlUrlTemplateRefGroupMissing(Object webappName)
   {
      return "Web application " + webappName + " has no URL template reference group for the WSDL.";
   }

   public String wsrpServiceClassificationNotFound()
   {
      return "The WSRP service classification was not found in the registry.";
   }

   public String handlerAddFailed(Object handlerName, Object cause)
   {
      return "The handler " + handlerName + " could not be added: " + cause;
   }

   /**
    * BookParser.resolveBook passes the path that was reached again, and its LinkedHashSet of the
    * books above it, which prints in the order they were entered. With a.book holding b.book,
    * which holds a.book again, the text is: Book a.book contains itself through: [a.book, b.book].
    */
   public String cycleDetected(Object path, Object cycle)
   {
      return "Book " + path + " contains itself through: " + cycle;
   }

   /**
    * kind is the word "page" or "book" from BookParser.resolveContent, and handle is the reference
    * that was missing or not enabled.
    */
   public String unableToResolve(Object path, Object kind, Object handle)
   {
      return "Book " + path + " refers to " + kind + " \"" + handle + "\", which is not offered.";
   }

   public String portletStateChangeRequired(Object portletHandle)
   {
      return "Portlet \"" + portletHandle + "\" must change its state, but the consumer allows no state change.";
   }

   public String cloneNotExpected(Object portletHandle)
   {
      return "Portlet \"" + portletHandle + "\" was cloned, but the consumer allows only changes in place.";
   }

   public String unableToHandleEvents(Object portletHandle)
   {
      return "Portlet \"" + portletHandle + "\" could not handle the events.";
   }

   public String failedToCreateServiceForUnknownReason(Object registryUrl, Object serviceName)
   {
      return "Registry " + registryUrl + " did not create the service " + serviceName + ", and gave no reason.";
   }

   /**
    * Unlike failedToCreateServiceForUnknownReason, this text takes the registry's reason and ends
    * with it after a colon.
    */
   public String failedToCreateBusinessEntityUnknownReason(Object registryUrl, Object name, Object reason)
   {
      return "Registry " + registryUrl + " did not create the business entity " + name + ": " + reason;
   }
}
