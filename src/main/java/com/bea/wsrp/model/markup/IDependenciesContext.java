package com.bea.wsrp.model.markup;

/**
 * Render dependencies of a portlet (e.g. script and style tags the page must include).
 */
public interface IDependenciesContext
{
   /** Adds one dependency, as a markup fragment. */
   void addDependency(String dependency);
}
