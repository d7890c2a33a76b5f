/*
 * Serializable set of URL templates with plain getters and setters. The static cookTemplates
 * builds a complete set from whatever templates the consumer sent. Every plain template falls back
 * to the default template. Every secure template falls back to the secure default, and failing
 * that to its own cooked plain template. The setters do no checks, so a set built with them is
 * used exactly as filled.
 */
package com.bea.wsrp.model.markup;

import java.io.Serializable;

/**
 * A set of WSRP URL templates (kept in the session between requests).
 */
public class UrlTemplates implements IUrlTemplates, Serializable
{
   /**
    * Fixed serial version, so serialized copies of this class keep deserializing after changes to
    * it that stay compatible.
    */
   private static final long serialVersionUID = 1L;
   private String defaultTemplate;
   private String secureDefaultTemplate;
   private String blockingActionTemplate;
   private String secureBlockingActionTemplate;
   private String renderTemplate;
   private String secureRenderTemplate;
   private String resourceTemplate;
   private String secureResourceTemplate;
   private String standaloneTemplate;
   private String secureStandaloneTemplate;

   /**
    * Fills in the templates the consumer left out, as WSRP says: each plain template defaults to
    * the default template; each secure one to the secure default template, else to its plain one.
    *
    * @param templates the templates the consumer sent
    * @return a complete copy
    */
   public static IUrlTemplates cookTemplates(IUrlTemplates templates)
   {
      // Returns a new object and never changes the templates passed in. Null or empty values count
      // as absent.
      UrlTemplates cooked = new UrlTemplates();
      String plain = templates.getDefaultTemplate();
      // The secure default falls back to the plain default, so when only "D" is sent, both
      // defaults are D.
      String secure = or(templates.getSecureDefaultTemplate(), plain);
      cooked.defaultTemplate = plain;
      cooked.secureDefaultTemplate = secure;
      // Plain templates are cooked before any secure ones because the secure fallbacks read these
      // cooked fields.
      cooked.blockingActionTemplate = or(templates.getBlockingActionTemplate(), plain);
      cooked.renderTemplate = or(templates.getRenderTemplate(), plain);
      cooked.resourceTemplate = or(templates.getResourceTemplate(), plain);
      cooked.standaloneTemplate = or(templates.getStandaloneTemplate(), plain);
      // The raw secure default comes before the plain fallback. With default D, secure default S
      // and blocking action B, secure blocking action is S. Without S it is B, and with neither S
      // nor B it is D.
      cooked.secureBlockingActionTemplate = or(templates.getSecureBlockingActionTemplate(),
         or(templates.getSecureDefaultTemplate(), cooked.blockingActionTemplate));
      cooked.secureRenderTemplate = or(templates.getSecureRenderTemplate(),
         or(templates.getSecureDefaultTemplate(), cooked.renderTemplate));
      cooked.secureResourceTemplate = or(templates.getSecureResourceTemplate(),
         or(templates.getSecureDefaultTemplate(), cooked.resourceTemplate));
      cooked.secureStandaloneTemplate = or(templates.getSecureStandaloneTemplate(),
         or(templates.getSecureDefaultTemplate(), cooked.standaloneTemplate));
      return cooked;
   }

   private static String or(String value, String fallback)
   {
      // An empty string is treated as missing, not kept as a real template.
      return value != null && value.length() > 0 ? value : fallback;
   }

   public String getDefaultTemplate()
   {
      return defaultTemplate;
   }

   public void setDefaultTemplate(String template)
   {
      defaultTemplate = template;
   }

   public String getSecureDefaultTemplate()
   {
      return secureDefaultTemplate;
   }

   public void setSecureDefaultTemplate(String template)
   {
      secureDefaultTemplate = template;
   }

   public String getBlockingActionTemplate()
   {
      return blockingActionTemplate;
   }

   public void setBlockingActionTemplate(String template)
   {
      blockingActionTemplate = template;
   }

   public String getSecureBlockingActionTemplate()
   {
      return secureBlockingActionTemplate;
   }

   public void setSecureBlockingActionTemplate(String template)
   {
      secureBlockingActionTemplate = template;
   }

   public String getRenderTemplate()
   {
      return renderTemplate;
   }

   public void setRenderTemplate(String template)
   {
      renderTemplate = template;
   }

   public String getSecureRenderTemplate()
   {
      return secureRenderTemplate;
   }

   public void setSecureRenderTemplate(String template)
   {
      secureRenderTemplate = template;
   }

   public String getResourceTemplate()
   {
      return resourceTemplate;
   }

   public void setResourceTemplate(String template)
   {
      resourceTemplate = template;
   }

   public String getSecureResourceTemplate()
   {
      return secureResourceTemplate;
   }

   public void setSecureResourceTemplate(String template)
   {
      secureResourceTemplate = template;
   }

   public String getStandaloneTemplate()
   {
      return standaloneTemplate;
   }

   public void setStandaloneTemplate(String template)
   {
      standaloneTemplate = template;
   }

   public String getSecureStandaloneTemplate()
   {
      return secureStandaloneTemplate;
   }

   public void setSecureStandaloneTemplate(String template)
   {
      secureStandaloneTemplate = template;
   }
}
