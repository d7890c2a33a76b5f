/*
 * Declares the hooks a WSRP producer calls around its markup operations and a factory that builds
 * implementations by class name. For interactions, event handling, render dependencies and
 * rendering there is a preInvoke method and a matching postInvoke method. Each preInvoke method
 * receives the servlet objects, portlet identity, descriptor, window mode and runtime and user
 * contexts. Each postInvoke method receives the request, the servlet context and, where one
 * exists, the response object. Factory loads the named class reflectively and caches its public
 * no-argument constructor per class name. It falls back to SimpleContextAdapter whenever that
 * yields no instance, and in both cases hands the PortletAdapter to the new object before
 * returning it.
 */
package com.bea.wsrp.producer.container;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.bind.markup.GetMarkupResponse;
import com.bea.wsrp.bind.markup.HandleEventsResponse;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionResponse;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.model.markup.IDependenciesContext;
import com.bea.wsrp.model.markup.IEvent;
import com.bea.wsrp.model.markup.IInteractionParams;
import com.bea.wsrp.model.markup.IMarkupParams;
import com.bea.wsrp.model.markup.IRuntimeContext;
import com.bea.wsrp.model.markup.IUrlTemplates;
import com.bea.wsrp.model.markup.IUserContext;
import com.bea.wsrp.model.markup.PortletStateChange;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.descriptor.WindowMode;
import com.bea.wsrp.producer.i18n.ProducerLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ContextAdapter
{

  enum ProducerPhase
  {
    getMarkup,
    performBlockingInteraction,
    handleEvents,
    getRenderDependencies
  }

  /**
   * Specify the PortletAdapter that this ContextAdapter instance should use.
   *
   * @param portletAdapter a PortletAdapter
   */
  void setPortletAdapter(PortletAdapter portletAdapter);

  /**
   * Associate a portletState with this container.
   *
   * @param state           the portlet state
   * @param stateChange     the state change
   * @param registrationHandle the registration handle
   * @param servletRequest  the servlet request
   */
  void setPortletState(BasePortletState state, PortletStateChange stateChange, String registrationHandle,
      HttpServletRequest servletRequest);

  IUrlTemplates getUrlTemplates();

  void setUrlTemplates(HttpServletRequest servletRequest, IUrlTemplates templates);

  BasePortletState getPortletState();

  void preInvokeInteraction(HttpServletRequest servletRequest,
      HttpServletResponse servletResponse, ServletContext sc,
      IInteractionParams interactionParams, IMarkupParams markupParams, String portletHandle,
      String portletKey, PortletDescriptor portletDescriptor, WindowMode windowMode,
      IRuntimeContext runtimeContext, IUserContext userContext);

  void postInvokeInteraction(HttpServletRequest servletRequest, ServletContext sc,
      PerformBlockingInteractionResponse response);

  /**
   * Unlike the other preInvoke hooks, this one is declared to throw OperationFailedException, so
   * callers must handle it.
   */
  void preInvokeRenderDependencies(HttpServletRequest servletRequest,
      HttpServletResponse servletResponse, ServletContext sc, IMarkupParams markupParams,
      String portletHandle, String portletKey, PortletDescriptor portletDescriptor,
      WindowMode windowMode, IRuntimeContext runtimeContext, IUserContext userContext)
      throws OperationFailedException;

  void postInvokeRenderDependencies(HttpServletRequest servletRequest, ServletContext sc,
      GetMarkupResponse markupResponse);

  void preInvokeRender(HttpServletRequest servletRequest,
      HttpServletResponse servletResponse, ServletContext sc, IMarkupParams markupParams,
      String portletHandle, String portletKey, PortletDescriptor portletDescriptor,
      WindowMode windowMode, IRuntimeContext runtimeContext, IUserContext userContext);

  void postInvokeRender(HttpServletRequest servletRequest, ServletContext sc,
      GetMarkupResponse markupResponse);

  void wireupEventSubscriptions(HttpServletRequest servletRequest,
      HttpServletResponse servletResponse, ServletContext sc, BasePortletState state,
      PortletAdapter portletAdapter);

  void populateIncomingEvent(HttpServletRequest servletRequest, IEvent event);

  /**
   * Declared to throw Throwable, so callers must catch or propagate any exception or error an
   * implementation raises.
   */
  void fireEvents(HttpServletRequest servletRequest)
      throws Throwable;

  void preInvokeHandleEvents(HttpServletRequest servletRequest,
      HttpServletResponse servletResponse, ServletContext sc, String portletHandle,
      String portletKey, PortletDescriptor portletDescriptor, WindowMode windowMode,
      IRuntimeContext runtimeContext, IUserContext userContext);

  /**
   * Unlike postInvokeInteraction, postInvokeRender and postInvokeRenderDependencies, this hook
   * receives no response object.
   */
  void postInvokeHandleEvents(HttpServletRequest servletRequest, ServletContext sc);

  /**
   * Overloads the addEvents below; the two differ in argument order and in the response type they
   * take.
   */
  void addEvents(PerformBlockingInteractionResponse response, HttpServletRequest servletRequest);

  void addDependencyTags(IRuntimeContext runtimeContext, IDependenciesContext dependenciesContext,
      HttpServletRequest servletRequest, HttpServletResponse servletResponse);

  void addEvents(HttpServletRequest servletRequest, HandleEventsResponse response);
  
  String resolveL10nPath(ServletContext servletContext, HttpServletRequest servletRequest, String descriptorL10nPrefix)
      throws OperationFailedException;

  /**
   * Holds only static members, shared by every caller through the constructor cache.
   */
  final class Factory
  {
    private static final Debug debug = Debug.getInstance(ContextAdapter.class);

    /**
     * Caches, per fully qualified class name, a one-element array holding the no-argument
     * constructor of that class, or null if none could be found.
     */
    private static final Map constructorByClassName =
        Collections.synchronizedMap(new WeakHashMap());

    /**
     * Loaded only by name through Class.forName, so if this class is absent at runtime the factory
     * falls back to SimpleContextAdapter instead of failing.
     */
    private static final String DEFAULT_CONTEXT_ADAPTER_CLASS =
        "com.bea.wsrp.producer.adapter.context.PortalContextAdapter";

    public static ContextAdapter getDefaultContextAdapter(PortletAdapter portletAdapter)
    {
      return getContextAdapter(DEFAULT_CONTEXT_ADAPTER_CLASS, portletAdapter);
    }

    public static ContextAdapter getContextAdapter(String contextAdapterClassName,
        PortletAdapter portletAdapter)
    {
      ContextAdapter contextAdapter = createContextAdapter(contextAdapterClassName);
      // Null means the class could not be loaded, had no public no-argument constructor, or its
      // constructor failed; the fallback keeps this method from returning null.
      if (contextAdapter == null)
      {
        // Then try creating a SimpleContextAdapter
        contextAdapter = new SimpleContextAdapter();
      }
      // Set after the instance is chosen so that the fallback adapter is wired to the portlet
      // adapter too.
      contextAdapter.setPortletAdapter(portletAdapter);
      return contextAdapter;
    }

    private static ContextAdapter createContextAdapter(String className)
    {
      // A missing entry means the name has not been looked up yet, or its weakly held key was
      // dropped by the WeakHashMap. A present array whose element is null records an earlier
      // failed lookup, so Class.forName is not retried for that name.
      Constructor[] constructor = (Constructor[]) constructorByClassName.get(className);

      if (constructor == null)
      {
        constructor = new Constructor[] { getContextAdapterConstructor(className) };
        constructorByClassName.put(className, constructor);
      }

      if (constructor[0] == null)
      {
        return null;
      }
      else
      {
        ContextAdapter contextAdapter = null;
        try
        {
          // The null argument array stands for no arguments, matching the no-argument constructor;
          // a class that does not implement ContextAdapter fails this cast with a
          // ClassCastException that is not caught here.
          contextAdapter = (ContextAdapter) constructor[0].newInstance((Object[]) null);
        }
        catch (IllegalArgumentException cause)
        {
          // debug.ON is checked first so the exception is only written out when debugging is
          // enabled.
          if (debug.ON)
          {
            debug.out(cause);
          }
          // Every instantiation failure is logged the same way and reported as null, which
          // getContextAdapter turns into the fallback adapter.
          ProducerLogger.logPortalContextAdapterCouldNotBeInstantiated(className);
          return null;
        }
        catch (InstantiationException cause)
        {
          if (debug.ON)
          {
            debug.out(cause);
          }
          ProducerLogger.logPortalContextAdapterCouldNotBeInstantiated(className);
          return null;
        }
        catch (IllegalAccessException cause)
        {
          if (debug.ON)
          {
            debug.out(cause);
          }
          ProducerLogger.logPortalContextAdapterCouldNotBeInstantiated(className);
          return null;
        }
        catch (InvocationTargetException cause)
        {
          // InvocationTargetException wraps whatever the constructor itself threw.
          if (debug.ON)
          {
            debug.out(cause);
          }
          ProducerLogger.logPortalContextAdapterCouldNotBeInstantiated(className);
          return null;
        }
        return contextAdapter;
      }
    }

    /**
     * Returns the constructor for a given class identified by its fully qualified name.
     * <p/>
     *
     * @param className The class for which we want to get the constructor.
     * @return The constructor. Can be null if none could be found.
     */
    private static Constructor getContextAdapterConstructor(String className)
    {
      Class contextAdapterClass = null;
      try
      {
        // Class.forName(String) uses the loader of this class, so the adapter class must be
        // visible to it.
        contextAdapterClass = Class.forName(className);
      }
      catch (ClassNotFoundException cause)
      {
        if (debug.ON)
        {
          debug.out(cause);
        }
        ProducerLogger.logPortalContextAdapterCouldNotBeInstantiated(className);
        return null;
      }
      try
      {
        // getConstructor finds only public constructors, and the null parameter-type array selects
        // the no-argument one; a class with only non-public or parameterised constructors ends in
        // NoSuchMethodException.
        return contextAdapterClass.getConstructor((Class[]) null);
      }
      catch (SecurityException cause)
      {
        if (debug.ON)
        {
          debug.out(cause);
        }
        ProducerLogger.logPortalContextAdapterCouldNotBeInstantiated(className);
        return null;
      }
      catch (NoSuchMethodException cause)
      {
        if (debug.ON)
        {
          debug.out(cause);
        }
        ProducerLogger.logPortalContextAdapterCouldNotBeInstantiated(className);
        return null;
      }
    }

  }
}
