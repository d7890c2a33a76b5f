/*
 * Holds the fields of one published service and defines when two entries count as the same
 * publication. Subclasses supply the kind-specific names, and the registry service fills an entry
 * from a registry service's classifications and keys. equals compares the keyword set the registry
 * would hold rather than the raw keyword map, so title words that are read back as keywords do not
 * make an entry differ.
 */
package com.bea.wsrp.registry.entries;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.registry.infomodel.Key;

/**
 * Something the producer publishes to a UDDI registry as a business service: its name, handle,
 * title, description and keywords, and the registry keys it was saved under.
 */
public abstract class RegistryEntry
{
   /** The classification name under which title and description words are published. */
   public static final String KEYWORD_NAME = "weblogic.portal.keyword.name";

   private String name;
   private String handle;
   private String title;
   private String description;
   /**
    * Values under each name keep the order they were added in; setKeywords replaces the map, while
    * addKeywords appends to it.
    */
   private Map<String, String[]> keywords = new HashMap<String, String[]>();
   private Key serviceKey;
   private Key businessKey;
   private Key producerServiceKey;

   protected RegistryEntry(String name, String handle)
   {
      this.name = name;
      this.handle = handle;
   }

   /** The value of the "WSRP Service Type" classification, e.g. "Portlet". */
   public abstract String getEntryType();

   /** The name of the classification scheme (and specification concept) of this kind of entry. */
   public abstract String getConceptName();

   /** The classification name under which the handle is published. */
   public abstract String getEntryHandleName();

   public String getName()
   {
      return name;
   }

   public String getHandle()
   {
      return handle;
   }

   public void setHandle(String handle)
   {
      this.handle = handle;
   }

   public String getTitle()
   {
      return title;
   }

   public void setTitle(String title)
   {
      this.title = title;
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   /** Keyword values by keyword name; never null. */
   public Map<String, String[]> getKeywords()
   {
      return keywords;
   }

   public void setKeywords(Map<String, String[]> keywords)
   {
      // The map is copied, so later changes to the caller's map do not reach this entry; null
      // gives an empty map.
      this.keywords = new HashMap<String, String[]>();
      if (keywords != null)
         this.keywords.putAll(keywords);
   }

   /** Adds values to those already kept under the name. */
   public void addKeywords(String name, String[] values)
   {
      String[] old = keywords.get(name);
      if (old == null)
      {
         // Cloned, so later changes to the caller's array do not alter the stored values.
         keywords.put(name, values.clone());
         return;
      }
      // Old values come first, then the new ones: ["a"] plus ["b","c"] becomes ["a","b","c"], and
      // duplicates are kept.
      String[] all = new String[old.length + values.length];
      System.arraycopy(old, 0, all, 0, old.length);
      System.arraycopy(values, 0, all, old.length, values.length);
      keywords.put(name, all);
   }

   public void addKeyword(String name, String value)
   {
      addKeywords(name, new String[] {value});
   }

   public Key getServiceKey()
   {
      return serviceKey;
   }

   public void setServiceKey(Key serviceKey)
   {
      this.serviceKey = serviceKey;
   }

   public Key getBusinessKey()
   {
      return businessKey;
   }

   public void setBusinessKey(Key businessKey)
   {
      this.businessKey = businessKey;
   }

   public Key getProducerServiceKey()
   {
      return producerServiceKey;
   }

   public void setProducerServiceKey(Key producerServiceKey)
   {
      this.producerServiceKey = producerServiceKey;
   }

   /**
    * Entries are equal when they would be published alike: same kind, handle, title, description,
    * producer reference and keywords (compared as the registry keeps them: lower-cased, with the
    * words of title and description added and the handle left out). Registry keys of the entries
    * themselves are not compared.
    */
   public boolean equals(Object o)
   {
      // Requires exactly the same class, so a PageEntry never equals a BookEntry with the same
      // handle.
      if (!(o instanceof RegistryEntry) || o.getClass() != getClass())
         return false;
      RegistryEntry other = (RegistryEntry) o;
      return same(handle, other.handle) && same(title, other.title) && same(description, other.description)
         && same(keyId(producerServiceKey), keyId(other.producerServiceKey))
         && publishedKeywords().equals(other.publishedKeywords());
   }

   public int hashCode()
   {
      // Only the handle is hashed, which keeps equal entries (they always share a handle) in the
      // same bucket.
      return handle == null ? 0 : handle.hashCode();
   }

   public String toString()
   {
      return getEntryType() + "[" + handle + ", " + title + "]";
   }

   private Set<String> publishedKeywords()
   {
      Set<String> set = new HashSet<String>();
      for (Map.Entry<String, String[]> entry : keywords.entrySet())
      {
         for (String value : entry.getValue())
            addKeyword(set, entry.getKey(), value);
      }
      // Words come from splitting on single spaces, so two adjacent spaces yield an empty word,
      // which addKeyword drops.
      for (String text : new String[] {title, description})
      {
         if (text != null)
         {
            for (String word : text.split(" "))
               addKeyword(set, KEYWORD_NAME, word);
         }
      }
      return set;
   }

   private void addKeyword(Set<String> set, String name, String value)
   {
      // Empty values and values equal to the handle (ignoring case) are left out, and only the
      // value is lower-cased. With handle "stock", title "Stock Quotes", no description and no
      // keywords, the set is just "weblogic.portal.keyword.name=quotes".
      if (value.length() > 0 && !value.equalsIgnoreCase(handle))
         set.add(name + '=' + value.toLowerCase());
   }

   private static String keyId(Key key)
   {
      try
      {
         // Keys are compared by id string, so two Key objects with the same id count as one; an id
         // that cannot be read counts as no key.
         return key == null ? null : key.getId();
      }
      catch (javax.xml.registry.JAXRException e)
      {
         return null;
      }
   }

   private static boolean same(Object a, Object b)
   {
      return a == null ? b == null : a.equals(b);
   }
}
