/*
 * Collects render dependency strings and writes one dependency element for each, in insertion
 * order.
 */
package com.bea.wsrp.bind.markup;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.bea.wsrp.bind.Dom;
import com.bea.wsrp.bind.IMarshallable;
import com.bea.wsrp.model.markup.IDependenciesContext;

/**
 * Render dependencies, written as one dependency element per markup fragment.
 */
class DependenciesContext implements IDependenciesContext, IMarshallable
{
   private final List<String> dependencies = new ArrayList<String>();

   public void addDependency(String dependency)
   {
      dependencies.add(dependency);
   }

   public void writeTo(Element parent)
   {
      for (String dependency : dependencies)
         Dom.add(parent, "dependency", dependency);
   }
}
