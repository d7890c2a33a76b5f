// Stand-in for the portal framework's Faces context (host code, not part of this project).
package com.bea.portlet.adapter.faces.context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.application.NavigationHandler;
import javax.faces.application.StateManager;
import javax.faces.application.ViewHandler;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.convert.Converter;
import javax.faces.el.MethodBinding;
import javax.faces.el.PropertyResolver;
import javax.faces.el.ValueBinding;
import javax.faces.el.VariableResolver;
import javax.faces.event.ActionListener;
import javax.faces.render.RenderKit;
import javax.faces.validator.Validator;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Faces context of one portlet request, current on its thread until released. Views are
 * pages of the web application: the view handler makes a view root per view id and renders a view
 * by including its page. Component, converter, validator and expression services are not offered.
 */
public class FacesContextImpl extends FacesContext
{
    private final ServletContext servletContext;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final Application application = new PlainApplication();
    private final List<FacesMessage> messages = new ArrayList<FacesMessage>();
    private UIViewRoot viewRoot;
    private boolean responseComplete;
    private boolean renderResponse;
    private ResponseStream responseStream;
    private ResponseWriter responseWriter;

    public FacesContextImpl(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response)
    {
        this.servletContext = servletContext;
        this.request = request;
        this.response = response;
        setCurrentInstance(this);
    }

    public void setResponseComplete(boolean complete) { responseComplete = complete; }
    public Application getApplication() { return application; }
    /**
     * Always empty, even after addMessage, unlike the JSF FacesContext contract, where this lists
     * the client ids that have messages queued.
     */
    public Iterator<String> getClientIdsWithMessages() { return Collections.<String>emptyList().iterator(); }
    /** Not offered: the servlet objects are used directly. */
    public ExternalContext getExternalContext() { return null; }
    public FacesMessage.Severity getMaximumSeverity()
    {
        FacesMessage.Severity max = null;
        for (FacesMessage m : messages)
            if (max == null || m.getSeverity().compareTo(max) > 0)
                max = m.getSeverity();
        return max;
    }
    public Iterator<FacesMessage> getMessages() { return messages.iterator(); }
    /**
     * The client id is ignored and every queued message is returned, unlike the JSF FacesContext
     * contract, where only the messages queued for that client id come back (and, for a null id,
     * only those tied to no component).
     */
    public Iterator<FacesMessage> getMessages(String clientId) { return messages.iterator(); }
    /** Not offered: pages render themselves. */
    public RenderKit getRenderKit() { return null; }
    public boolean getRenderResponse() { return renderResponse; }
    public boolean getResponseComplete() { return responseComplete; }
    public ResponseStream getResponseStream() { return responseStream; }
    public void setResponseStream(ResponseStream stream) { responseStream = stream; }
    public ResponseWriter getResponseWriter() { return responseWriter; }
    public void setResponseWriter(ResponseWriter writer) { responseWriter = writer; }
    public UIViewRoot getViewRoot() { return viewRoot; }
    public void setViewRoot(UIViewRoot root) { viewRoot = root; }
    /**
     * The client id is dropped, so messages can never be told apart by component later; a JSF
     * FacesContext keeps each message with the client id it was added under.
     */
    public void addMessage(String clientId, FacesMessage message) { messages.add(message); }
    public void renderResponse() { renderResponse = true; }
    public void responseComplete() { responseComplete = true; }

    public void release()
    {
        if (getCurrentInstance() == this)
            setCurrentInstance(null);
    }

    /** Makes view roots and renders views by including their pages. */
    private final class PlainViewHandler extends ViewHandler
    {
        public UIViewRoot createView(FacesContext context, String viewId)
        {
            UIViewRoot root = new UIViewRoot();
            root.setViewId(viewId);
            root.setLocale(calculateLocale(context));
            return root;
        }

        public Locale calculateLocale(FacesContext context) { return request.getLocale(); }
        public String calculateRenderKitId(FacesContext context) { return "HTML_BASIC"; }
        public String getActionURL(FacesContext context, String viewId) { return request.getContextPath() + viewId; }
        public String getResourceURL(FacesContext context, String path) { return request.getContextPath() + path; }
        /**
         * Always builds a fresh root with no component state, unlike a JSF ViewHandler, which
         * restores the view saved for the id and yields null when none was saved.
         */
        public UIViewRoot restoreView(FacesContext context, String viewId) { return createView(context, viewId); }

        public void renderView(FacesContext context, UIViewRoot root) throws IOException
        {
            try
            {
                servletContext.getRequestDispatcher(root.getViewId()).include(request, response);
            }
            catch (javax.servlet.ServletException e)
            {
                throw new IOException(e.getMessage(), e);
            }
        }

        /** Views keep no component state. */
        public void writeState(FacesContext context) { }
    }

    /** Offers the view handler; everything else of the Faces application is not offered. */
    private final class PlainApplication extends Application
    {
        private ViewHandler viewHandler = new PlainViewHandler();
        private Locale defaultLocale = Locale.getDefault();

        public ViewHandler getViewHandler() { return viewHandler; }
        public void setViewHandler(ViewHandler handler) { viewHandler = handler; }
        public Locale getDefaultLocale() { return defaultLocale; }
        public void setDefaultLocale(Locale locale) { defaultLocale = locale; }
        public Iterator<Locale> getSupportedLocales() { return Collections.singletonList(defaultLocale).iterator(); }
        public String getDefaultRenderKitId() { return "HTML_BASIC"; }

        public ActionListener getActionListener() { throw no(); }
        public void setActionListener(ActionListener l) { throw no(); }
        public void setDefaultRenderKitId(String id) { throw no(); }
        public String getMessageBundle() { throw no(); }
        public void setMessageBundle(String b) { throw no(); }
        public NavigationHandler getNavigationHandler() { throw no(); }
        public void setNavigationHandler(NavigationHandler h) { throw no(); }
        public PropertyResolver getPropertyResolver() { throw no(); }
        public void setPropertyResolver(PropertyResolver r) { throw no(); }
        public VariableResolver getVariableResolver() { throw no(); }
        public void setVariableResolver(VariableResolver r) { throw no(); }
        public StateManager getStateManager() { throw no(); }
        public void setStateManager(StateManager m) { throw no(); }
        public void addComponent(String type, String cls) { throw no(); }
        public UIComponent createComponent(String type) { throw no(); }
        public UIComponent createComponent(ValueBinding b, FacesContext c, String type) { throw no(); }
        public Iterator<String> getComponentTypes() { throw no(); }
        public void addConverter(String id, String cls) { throw no(); }
        @SuppressWarnings("rawtypes")
        public void addConverter(Class type, String cls) { throw no(); }
        public Converter createConverter(String id) { throw no(); }
        @SuppressWarnings("rawtypes")
        public Converter createConverter(Class type) { throw no(); }
        public Iterator<String> getConverterIds() { throw no(); }
        @SuppressWarnings("rawtypes")
        public Iterator<Class> getConverterTypes() { throw no(); }
        @SuppressWarnings("rawtypes")
        public MethodBinding createMethodBinding(String ref, Class[] params) { throw no(); }
        public void setSupportedLocales(Collection<Locale> locales) { throw no(); }
        public void addValidator(String id, String cls) { throw no(); }
        public Validator createValidator(String id) { throw no(); }
        public Iterator<String> getValidatorIds() { throw no(); }
        public ValueBinding createValueBinding(String ref) { throw no(); }

        private UnsupportedOperationException no()
        {
            return new UnsupportedOperationException("Not offered by this Faces context");
        }
    }
}
