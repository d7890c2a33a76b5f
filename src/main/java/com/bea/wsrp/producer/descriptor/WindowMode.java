/*
 * A mutable bean filled field by field through its setters. No value is checked or defaulted, so
 * any string field may be null and threadsafe starts false.
 */
package com.bea.wsrp.producer.descriptor;

/**
 * One mode of a portlet (view, edit, help or a custom one) and the content that renders it: a
 * content URI (a Struts module for Struts portlets), an action, a backing file, and for JSP content
 * whether it is thread safe.
 */
public class WindowMode
{
   private String name;

   private String contentUri;

   private String action;

   private String backingFile;

   private boolean threadsafe;

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getContentUri()
   {
      return contentUri;
   }

   public void setContentUri(String contentUri)
   {
      this.contentUri = contentUri;
   }

   public String getAction()
   {
      return action;
   }

   public void setAction(String action)
   {
      this.action = action;
   }

   public void setBackingFile(String backingFile)
   {
      this.backingFile = backingFile;
   }

   public void setThreadsafe(boolean threadsafe)
   {
      this.threadsafe = threadsafe;
   }

   /**
    * Shows only the name, content URI and action, and null fields print as "null", e.g.
    * view[contentUri=null, action=null].
    */
   public String toString()
   {
      return name + "[contentUri=" + contentUri + ", action=" + action + "]";
   }
}
