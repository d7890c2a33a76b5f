/*
 * Holds the settings shared by producer entity descriptors (label, path, metadata map, enabled
 * flag and registry entry) and validates an XmlObject message against its schema. Validation runs
 * only when ServerAdapter reports assertions enabled and the server not in production mode; in
 * every other case the message is accepted without being checked.
 */
package com.bea.wsrp.producer.descriptor;

import com.bea.wsrp.registry.entries.RegistryEntry;
import com.bea.wsrp.transport.i18n.CommonLogger;
import com.bea.wsrp.util.ServerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public abstract class BaseEntityDescriptor implements EntityDescriptor
{

   protected BaseEntityDescriptor()
   {
   }

   public void setDefinitionLabel(String definitionLabel)
   {
      this.definitionLabel = definitionLabel;
   }

   public String getDefinitionLabel()
   {
      return definitionLabel;
   }

   public void setPath(String path)
   {
      this.path = path;
   }

   public String getPath()
   {
      return path;
   }

   public void setMetadata(Map<String, String[]> metadata)
   {
      this.metadata = metadata;
   }

   public Map<String, String[]> getMetadata()
   {
      return metadata;
   }

   public void setEnable(boolean enable)
   {
      this.enable = enable;
   }

   public boolean isEnabled()
   {
      return enable;
   }

   public RegistryEntry getRegistryEntry()
   {
      return registryEntry;
   }

   public void setRegistryEntry(RegistryEntry registryEntry)
   {
      this.registryEntry = registryEntry;
   }

   /**
    * Accepts every descriptor; subclasses that need a real check can override this or use the
    * three-argument form.
    */
   public boolean validateDescriptor(String webappName, String filePath)
   {
      return true;
   }

   /**
    * Returns false only when validation actually ran and the message failed its schema. The error
    * listener collects each XmlError, and each one is logged with its index after a summary line
    * naming the webapp and file.
    */
   public boolean validateDescriptor(String webappName, String filePath, XmlObject message)
   {
      boolean isValid = true;

      if (ServerAdapter.isAssertEnabled())
      {
         if (!ServerAdapter.isInProductionMode())
         {
            ArrayList errorList = new ArrayList();       // make a list to contain error reports
            XmlOptions xmlOptions = new XmlOptions();
            xmlOptions.setErrorListener(errorList); // inject errorList into xmlOptions
            isValid = message.validate(xmlOptions);
            if (!isValid)
            {
               // list all the errors found
               xmlOptions.setSavePrettyPrint();
               CommonLogger.logInvalidEntity(webappName, filePath);
               for (int i = 0; i < errorList.size(); i++)
               {
                  XmlError error = (XmlError) errorList.get(i);
                  CommonLogger.logInvalidEntityErrorMessage(i, error.getMessage());
               }
            }
         }
      }
      return isValid;
   }

   protected String definitionLabel;

   private String path;

   /**
    * Starts as an empty map, so getMetadata yields a usable map unless setMetadata replaces it.
    */
   private Map<String, String[]> metadata = new HashMap<String, String[]>(2);

   /**
    * Descriptors are enabled until setEnable(false) is called.
    */
   private boolean enable = true;

   private RegistryEntry registryEntry;
}
