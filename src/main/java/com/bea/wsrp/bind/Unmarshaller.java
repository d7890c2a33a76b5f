/*
 * Maps a SOAP body element to its request binding by naming convention and builds it through that
 * class's (Element) constructor. Factory derives the class name from the body element's local name
 * and searches the binding subpackages in a fixed order. It caches the resulting Reflective per
 * local name, so later lookups skip class loading.
 */
package com.bea.wsrp.bind;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Reads a SOAP body element into its request binding object.
 */
public interface Unmarshaller
{
   /** @return the request binding read from the body element */
   Object unmarshall(Element bodyElement);

   /**
    * Finds the request binding class of a body element by name: operation {@code getMarkup} is read
    * by {@code com.bea.wsrp.bind.markup.GetMarkupRequest}'s public {@code (Element)} constructor.
    */
   final class Factory
   {
      /**
       * The first package holding the derived class name wins.
       */
      private static final String[] PACKAGES = {"markup", "registration", "portletManagement", "serviceDescription"};

      /**
       * The cache is keyed by local name only, so one operation in both the WSRP 1.0 and 2.0
       * namespaces shares a binding class.
       */
      private static final Map<String, Unmarshaller> CACHE = new ConcurrentHashMap<String, Unmarshaller>();

      private Factory()
      {
      }

      /**
       * @param bodyType the QName of the body element
       * @return the unmarshaller of its request class
       * @throws IllegalArgumentException if no request class reads that operation
       */
      public static Unmarshaller getInstance(QName bodyType)
      {
         String op = bodyType.getLocalPart();
         Unmarshaller unmarshaller = CACHE.get(op);
         if (unmarshaller != null)
            return unmarshaller;
         // Example: getMarkup gives GetMarkupRequest; an empty local part throws
         // StringIndexOutOfBoundsException from charAt.
         String simpleName = Character.toUpperCase(op.charAt(0)) + op.substring(1) + "Request";
         for (String pkg : PACKAGES)
         {
            try
            {
               Class<?> type = Class.forName("com.bea.wsrp.bind." + pkg + '.' + simpleName);
               unmarshaller = new Reflective(type.getConstructor(Element.class));
               // Threads that miss the cache together each build an unmarshaller for the same
               // constructor; the later put replaces the earlier.
               CACHE.put(op, unmarshaller);
               return unmarshaller;
            }
            catch (ClassNotFoundException e)
            {
               // try the next package
            }
            catch (NoSuchMethodException e)
            {
               // A class found without the constructor ends the search instead of trying the next
               // package.
               throw new IllegalStateException(simpleName + " has no (Element) constructor", e);
            }
         }
         throw new IllegalArgumentException("No request binding for " + bodyType);
      }
   }

   /** Calls a request class's (Element) constructor. */
   final class Reflective implements Unmarshaller
   {
      private final Constructor<?> constructor;

      Reflective(Constructor<?> constructor)
      {
         this.constructor = constructor;
      }

      public Object unmarshall(Element bodyElement)
      {
         try
         {
            return constructor.newInstance(bodyElement);
         }
         catch (InvocationTargetException e)
         {
            // Constructor exceptions are unwrapped: runtime exceptions propagate unchanged, while
            // checked exceptions and errors become IllegalArgumentException.
            if (e.getCause() instanceof RuntimeException)
               throw (RuntimeException) e.getCause();
            throw new IllegalArgumentException(e.getCause());
         }
         catch (Exception e)
         {
            // Reflection failures, such as an abstract class, become IllegalStateException.
            throw new IllegalStateException(e);
         }
      }
   }
}
