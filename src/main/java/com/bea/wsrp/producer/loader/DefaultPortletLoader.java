/*
 * Turns a parsed portlet definition into a producer-side portlet descriptor, or returns null when
 * the portlet is not to be offered. parsePortlet is the entry point. It checks remotability, then
 * fills in title, description, label and backing file. It calls setModesAndStates, which in turn
 * calls getViewMode to detect the content kind and set the container handle. After that it applies
 * producer-config flags, common extensions and the offer-remote flag, and finally calls
 * parseUIControlData. The container handle set during setModesAndStates is later read by
 * parseUIControlData and by the final adapter check, so that call must come first.
 */
package com.bea.wsrp.producer.loader;

import com.bea.netuix.xbeans.netuix.AbstractPortletType;
import com.bea.netuix.xbeans.netuix.DeleteType;
import com.bea.netuix.xbeans.netuix.EditType;
import com.bea.netuix.xbeans.netuix.FacesContentType;
import com.bea.netuix.xbeans.netuix.FacesEventType;
import com.bea.netuix.xbeans.netuix.FacesEventsType;
import com.bea.netuix.xbeans.netuix.HelpType;
import com.bea.netuix.xbeans.netuix.JspContentType;
import com.bea.netuix.xbeans.netuix.MaximizeType;
import com.bea.netuix.xbeans.netuix.MinimizeType;
import com.bea.netuix.xbeans.netuix.ModeToggleButtonType;
import com.bea.netuix.xbeans.netuix.PageflowContentType;
import com.bea.netuix.xbeans.netuix.PortletType;
import com.bea.netuix.xbeans.netuix.StrutsContentType;
import com.bea.netuix.xbeans.netuix.ToggleButtonType;
import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.producer.adapter.faces.FacesPortletAdapter;
import com.bea.wsrp.producer.adapter.pageflow.PageflowPortletAdapter;
import com.bea.wsrp.producer.adapter.struts.StrutsPortletAdapter;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.descriptor.BasePortletDescriptor;
import com.bea.wsrp.producer.descriptor.DefaultPortletDescriptor;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.descriptor.WindowMode;
import com.bea.wsrp.producer.i18n.ProducerLogger;
import com.bea.wsrp.util.ServerAdapter;
import com.bea.wsrp.util.WsrpConstantUtils;
import com.bea.wsrp.util.XmlUtils;
import com.bea.xml.XmlObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Portlet parser.
 * <p/>
 * Contains methods for parsing a Portlet description file
 *
 */
public class DefaultPortletLoader extends AbstractPortletLoader
{
    private static final Debug debug = Debug.getInstance(DefaultPortletLoader.class);
    /**
     * Computed once at class load from the JVM default locale; every description built here is
     * tagged with this one locale, whatever locales the producer config lists.
     */
    private static String locale = XmlUtils.localeToXmlString(Locale.getDefault());
    /**
     * Holds the runtime class name of an instance made by the PortletType factory, so it is the
     * concrete implementation class name rather than the PortletType interface name.
     */
    private String[] handledTypes = {PortletType.Factory.newInstance().getClass().getName()};

    /**
     * getViewMode and parseUIControlData repeat these adapter class names as string literals, so a
     * change here has to be made there as well.
     */
    public static final String PAGEFLOW_ADAPTER = "com.bea.wsrp.producer.adapter.pageflow.PageflowPortletAdapter";
    public static final String STRUTS_ADAPTER = "com.bea.wsrp.producer.adapter.struts.StrutsPortletAdapter";
    public static final String JSP_ADAPTER = "com.bea.wsrp.producer.adapter.jsp.JspPortletAdapter";
    public static final String FACES_ADAPTER = "com.bea.wsrp.producer.adapter.faces.FacesPortletAdapter";


    /**
     * Nothing is kept; parsePortlet receives the servlet context on each call instead.
     */
    public void init(ServletContext servletContext) throws ServletException
    {
        // nothing to do
        // ServletContext is passed in when the loader is invoked so we should avoid storing this reference
    }

    /**
     * Get the qualified class name of this portlet loader's handled types
     *
     * @return an array containing the names of the portlet descriptor classes that this
     *         portlet loader knows how to handle
     */
    public String[] getHandledTypes()
    {
        // Returns the field array itself rather than a copy.
        return handledTypes;
    }

    /**
     * Parse the portlet description file at the path provided for page and portlet information
     *  @param path          the path where the file resides, relative to this producer's servelet
     *               context
     * @param abstractPortlet the portlet description object
     * @param servletContext Servlet Context
     */
    public PortletDescriptor parsePortlet(String path, AbstractPortletType abstractPortlet, ServletContext servletContext)
    {
        if (debug.ON)
        {
            debug.out("Parsing portlet [:" + abstractPortlet.getDefinitionLabel() + "] " + abstractPortlet);
        }

        // The configuration is looked up from the given context on every call, so each web app's
        // settings apply to its own portlets.
        ProducerConfig producerConfig = ProducerConfig.getInstance(servletContext);

        // The assert only runs when assertions are enabled; otherwise a non-PortletType argument
        // fails with ClassCastException on the cast below.
        assert abstractPortlet instanceof PortletType;
        PortletType portlet = (PortletType) abstractPortlet;
        // Portlets rejected by isRemotable yield null before any descriptor is built.
        if (!isRemotable(portlet))
        {
            return null;
        }

        DefaultPortletDescriptor portletDescriptor = new DefaultPortletDescriptor();

        portletDescriptor.setPath(path);

        // Title (required)
        setTitle(portlet, portletDescriptor);

        // Description
        setDescription(portlet, portletDescriptor);

        // Definition label
        portletDescriptor.setDefinitionLabel(portlet.getDefinitionLabel());

        // Back file
        portletDescriptor.setBackingFile(portlet.getBackingFile());

        // Modes and states
        setModesAndStates(portlet, portletDescriptor, producerConfig);

        // GET support
        portletDescriptor.setUsesMethodGet(producerConfig.getSupportsMethodGet());

        // URL Rewriting support.
        portletDescriptor.setDoesUrlTemplateProcessing(producerConfig.getRewriteUrls());
        // Both session-storage flags are set to true for every portlet, independent of the
        // producer configuration.
        portletDescriptor.setTemplatesStoredInSession(true);

        portletDescriptor.setUserContextStoredInSession(true);

        // Setting the groupID to the web app name
        portletDescriptor.setGroupID(ServerAdapter.getWebAppName(servletContext));
        // Common Section - Extensions
        loadCommon(portlet, portletDescriptor);

        // An explicit offerRemote in the portlet file wins over the producer default; for example,
        // a file value of false with a default of true leaves the portlet disabled.
        if (portlet.isSetOfferRemote())
        {
            portletDescriptor.setEnable(portlet.getOfferRemote());
        }
        else
        {
            portletDescriptor.setEnable(producerConfig.getOfferRemoteDefault());
        }
        // Must run after setModesAndStates, because it branches on the container handle that
        // getViewMode sets.
        parseUIControlData(portlet, portletDescriptor);

        if (debug.ON)
        {
            debug.out("Loaded portlet at path: " + path);
            debug.out(portletDescriptor.toString());
        }

        // A producer that is not complex accepts only pageflow, struts and faces handles. For
        // example, JSP content sets the JSP adapter handle, matches none of the three, and so is
        // logged and dropped with null.
        if (!producerConfig.isComplexProducer() &&
            !portletDescriptor.getContainerHandle().equals(PageflowPortletAdapter.class.getName()) &&
            !portletDescriptor.getContainerHandle().equals(StrutsPortletAdapter.class.getName()) &&
            !portletDescriptor.getContainerHandle().equals(FacesPortletAdapter.class.getName()))

        {
            String contextPath = ServerAdapter.getWebAppName(servletContext);
            ProducerLogger.logUnsupportedPortlet(contextPath, portletDescriptor.getPortletHandle());
            return null;
        }
        return portletDescriptor;

    }

    /**
     * The description is optional; when it is absent, the descriptor's description is left unset.
     */
    private static void setDescription(PortletType portlet, BasePortletDescriptor portletDescriptor)
    {
        if (portlet.getDescription() != null)
        {
            PortletDescriptor.LocalizedString description =
                new PortletDescriptor.LocalizedString(portlet.getDescription(), locale, null);
            portletDescriptor.setDescription(description);
        }
    }

    /**
     * Retrieves the view mode of this portlet, creates the window mode and also
     * sets the containerHandle field in the descriptor
     *
     * @param portlet           the portlet type to be parsed
     * @param portletDescriptor the default portlet to be modified in this portlet
     * @return returns the window mode corresponding to the view mode for the portlet
     */
    private static WindowMode getViewMode(PortletType portlet, DefaultPortletDescriptor portletDescriptor)
    {
        // Only called when the portlet has content, so getContent() is non-null here.
        XmlObject contentObj = portlet.getContent().getAbstractPortletContent();
        WindowMode viewMode = new WindowMode();
        // Each content kind fills different fields. Pageflow sets action and content URI; struts
        // stores its module as the content URI and adds an action; JSP sets URI, backing file and
        // threadsafe; faces sets only the URI.
        if (contentObj instanceof PageflowContentType)
        {
            PageflowContentType pageflowContent = (PageflowContentType) contentObj;
            viewMode.setAction(pageflowContent.getAction());

            viewMode.setContentUri(pageflowContent.getContentUri());
            portletDescriptor.setContainerHandle("com.bea.wsrp.producer.adapter.pageflow.PageflowPortletAdapter");
        }
        else if (contentObj instanceof StrutsContentType)
        {
            StrutsContentType strutsContent = (StrutsContentType) contentObj;

            viewMode.setContentUri(strutsContent.getModule());
            portletDescriptor.setContainerHandle("com.bea.wsrp.producer.adapter.struts.StrutsPortletAdapter");

            viewMode.setAction(strutsContent.getAction());

        }
        else if (contentObj instanceof JspContentType)
        {
            JspContentType jspContent = (JspContentType) contentObj;

            viewMode.setContentUri(jspContent.getContentUri());
            viewMode.setBackingFile(jspContent.getBackingFile());
            viewMode.setThreadsafe(jspContent.getThreadsafe());
            portletDescriptor.setContainerHandle("com.bea.wsrp.producer.adapter.jsp.JspPortletAdapter");
        }
        else if (contentObj instanceof FacesContentType)
        {
            FacesContentType facesContent = (FacesContentType) contentObj;

            viewMode.setContentUri(facesContent.getContentUri());
            portletDescriptor.setContainerHandle("com.bea.wsrp.producer.adapter.faces.FacesPortletAdapter");
        }
        else
        {
            // content that can't be handled yields no view mode
            return null;
        }

        // Reached only for a recognised content kind, so every returned mode is named as the view
        // mode.
        viewMode.setName("wsrp:view");

        return viewMode;
    }

    /**
     * This method sets the view mode (and its data) for the portlet, and sets the
     * modes,windowStates (and the data for all modes) in the markuptype
     *
     * @param portlet           the portlet type to be parsed
     * @param portletDescriptor the default portlet to be modified in this portlet
     * @param producerConfig    the configuration for the producer
     */
    private void setModesAndStates(
        PortletType portlet, DefaultPortletDescriptor portletDescriptor, ProducerConfig producerConfig)
    {
        WindowMode viewMode;
        // All modes, window states and locales go into this single text/html markup type.
        PortletDescriptor.MarkupType markupType = new PortletDescriptor.MarkupType("text/html");
        // View Modes (mimetype + default modes)
        if (portlet.getContent() != null)
        {
            viewMode = getViewMode(portlet, portletDescriptor);
            // viewMode is null here when getViewMode did not recognise the content type, and it is
            // added under the view mode name either way.
            markupType.addMode("wsrp:view", viewMode);
        }
        else
        {
            viewMode = null;
        }

        // The normal state is always offered; minimized, maximized and delete are added only when
        // matching title-bar toggle buttons exist.
        markupType.addWindowState("wsrp:normal");

        if (portlet.isSetTitlebar())
        {
            ToggleButtonType[] toggleButtons = portlet.getTitlebar().getToggleButtonArray();
            // The instanceof checks run in this order, so a button matching an earlier type never
            // reaches a later branch.
            for (ToggleButtonType toggleButton : toggleButtons)
            {
                if (toggleButton instanceof MinimizeType)
                {
                    markupType.addWindowState("wsrp:minimized");
                }
                else if (toggleButton instanceof MaximizeType)
                {
                    markupType.addWindowState("wsrp:maximized");
                }
                else if (toggleButton instanceof DeleteType)
                {
                    String name;
                    // The delete state is not a standard WSRP state, so its name is namespaced
                    // with the wlp window-state prefix.
                    name = WsrpConstantUtils.getNamespacedWindowStateName("delete", "wlp:portlet:windowState:");
                    markupType.addWindowState(name);
                }
                else if (toggleButton instanceof EditType)
                {
                    // Edit and help modes take their content URI, action and backing file from the
                    // button itself, not from the portlet's main content.
                    EditType editType = (EditType) toggleButton;
                    WindowMode mode = new WindowMode();
                    mode.setName("wsrp:edit");
                    mode.setContentUri(editType.getContentUri());
                    mode.setAction(editType.getAction());
                    mode.setBackingFile(editType.getBackingFile());
                    markupType.addMode(mode.getName(), mode);
                }
                else if (toggleButton instanceof HelpType)
                {
                    HelpType helpType = (HelpType) toggleButton;
                    WindowMode mode = new WindowMode();
                    mode.setName("wsrp:help");
                    mode.setContentUri(helpType.getContentUri());
                    mode.setAction(helpType.getAction());
                    mode.setBackingFile(helpType.getBackingFile());
                    markupType.addMode(mode.getName(), mode);
                }
                else if (toggleButton instanceof ModeToggleButtonType)
                {
                    ModeToggleButtonType modeToggleButtonType = (ModeToggleButtonType) toggleButton;
                    WindowMode mode = new WindowMode();
                    // Custom mode names from the button are namespaced with the wlp mode prefix,
                    // unlike the fixed edit and help names.
                    mode.setName(WsrpConstantUtils.getNamespacedModeName(modeToggleButtonType.getName(), "wlp:portlet:mode:"));
                    mode.setContentUri(modeToggleButtonType.getContentUri());
                    mode.setAction(modeToggleButtonType.getAction());
                    mode.setBackingFile(modeToggleButtonType.getBackingFile());
                    markupType.addMode(mode.getName(), mode);
                }
            }
        }

        // This loop variable shadows the static locale field inside the loop only.
        for (String locale : producerConfig.getSupportedLocales())
        {
            markupType.addLocale(locale);
        }
        // The markup type is attached only after every mode, state and locale has been added to
        // it.
        portletDescriptor.addMarkupType(markupType);
    }

    private void parseUIControlData(PortletType abstractPortlet, PortletDescriptor descriptor )
    {
        // Only faces portlets carry control data; all other handles leave the descriptor
        // unchanged.
        if( descriptor.getContainerHandle().equals("com.bea.wsrp.producer.adapter.faces.FacesPortletAdapter") )
        {
            // The faces handle is set only when the content is FacesContentType, so this cast
            // matches the content that produced the handle.
            FacesContentType facesPortlet = (FacesContentType) abstractPortlet.getContent().getAbstractPortletContent();
            FacesEventsType facesEvents = facesPortlet.getFacesEvents();
            // A portlet with no faces events section gets no control data at all, not an empty
            // map.
            if(facesEvents != null)
            {
                FacesEventType[] facesEvent = facesEvents.getFacesEventArray();
                if(facesEvent != null)
                {
                    Map<String, String> eventMappings = new HashMap<String, String>();
                    for(FacesEventType e : facesEvent)
                    {
                        // Keys are actions and values are event names; if two events share an
                        // action, the later one in the array replaces the earlier.
                        eventMappings.put(e.getAction(), e.getEventName());
                    }
                    // The map is stored under a fixed key, so code reading faces events later must
                    // use this same key string.
                    descriptor.setControlData("faces_events_control_key", eventMappings );
                }
            }
        }
    }
}
