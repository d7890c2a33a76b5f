/*
 * Fills in the three kind-specific strings that RegistryEntry declares abstract; the registry
 * service reads a book's handle back from the classification named by getEntryHandleName.
 */
package com.bea.wsrp.registry.entries;

/**
 * A book the producer offers, published under its book handle.
 */
public class BookEntry extends RegistryEntry
{
   /** The name of the classification scheme holding these entries' handles and keywords. */
   public static final String CONCEPT_NAME = "uddi:wsrp-producer:book_handle";

   public BookEntry(String name, String handle)
   {
      super(name, handle);
   }

   public String getEntryType()
   {
      return "Book";
   }

   public String getConceptName()
   {
      return CONCEPT_NAME;
   }

   public String getEntryHandleName()
   {
      return "WSRP Book Handle";
   }
}
