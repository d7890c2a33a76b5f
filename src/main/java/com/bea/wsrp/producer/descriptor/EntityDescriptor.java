/*
 * Declares the shared accessors of a loaded portlet, page or book: its source path, definition
 * label, a meta data map from names to value arrays, an enabled flag and a registry entry. Two
 * overloads validate the descriptor against a web application name and file path, and one of them
 * also takes an XML message.
 */
package com.bea.wsrp.producer.descriptor;

import com.bea.wsrp.registry.entries.RegistryEntry;

import java.util.Map;

import org.apache.xmlbeans.XmlObject;

/**
 * What every loaded portlet, page or book has: the file it came from, its definition label, its
 * meta data, whether it is offered, and the entry it is published under in a registry.
 */
public interface EntityDescriptor
{
   String getDefinitionLabel();

   void setDefinitionLabel(String definitionLabel);

   String getPath();

   void setPath(String path);

   Map<String, String[]> getMetadata();

   void setMetadata(Map<String, String[]> metadata);

   boolean isEnabled();

   void setEnable(boolean enable);

   RegistryEntry getRegistryEntry();

   void setRegistryEntry(RegistryEntry registryEntry);

   boolean validateDescriptor(String webappName, String filePath);

   boolean validateDescriptor(String webappName, String filePath, XmlObject message);
}
