/*
 * Describes a book loaded by the producer and turns its handle references into full descriptions
 * through resolve. The two-argument form carries the set of book paths being resolved, so that
 * reaching one of them again raises CycleDetectedException.
 */
package com.bea.wsrp.producer.descriptor;

import com.bea.wsrp.wlp.extensions.BookDescriptionDocument;

import java.util.LinkedHashSet;

import javax.servlet.ServletContext;

/**
 * A loaded book. Its description names its pages and books by handle; resolving gives a copy with
 * those references replaced by the full descriptions.
 */
public interface BookDescriptor extends EntityDescriptor
{
   /**
    * The description as loaded, with its references not yet resolved.
    */
   BookDescriptionDocument getBookDescription();

   /** The resolved copy, or null when the book is empty or does not validate. */
   BookDescriptionDocument resolve(ServletContext servletContext)
      throws CycleDetectedException, UnableToResolveException;

   /** As resolve(servletContext), where the set holds the paths of the books being resolved. */
   BookDescriptionDocument resolve(ServletContext servletContext, LinkedHashSet<String> setForDetectingCycles)
      throws CycleDetectedException, UnableToResolveException;
}
