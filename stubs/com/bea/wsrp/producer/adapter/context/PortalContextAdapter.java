// Stand-in for the portal's context adapter plug-in (host code, not part of this project).
package com.bea.wsrp.producer.adapter.context;

import com.bea.netuix.xbeans.netuix.HandleCustomEventType;
import com.bea.netuix.xbeans.netuix.HandleEventType;
import com.bea.netuix.xbeans.netuix.HandleFacesEventType;
import com.bea.netuix.xbeans.netuix.HandleGenericEventType;
import com.bea.netuix.xbeans.netuix.HandlePageFlowEventType;
import com.bea.netuix.xbeans.netuix.HandlePortalEventType;
import com.bea.netuix.xbeans.netuix.HandleStrutsEventType;
import com.bea.netuix.xbeans.netuix.InvokePageFlowActionType;
import com.bea.netuix.xbeans.netuix.NetuixType;
import com.bea.p13n.util.debug.Debug;
import com.bea.portlet.adapter.scopedcontent.AdapterFactory;
import com.bea.portlet.adapter.scopedcontent.RequestState;
import com.bea.portlet.adapter.scopedcontent.ResponseState;
import com.bea.wsrp.bind.markup.HandleEventsResponse;
import com.bea.wsrp.bind.markup.PerformBlockingInteractionResponse;
import com.bea.wsrp.faults.OperationFailedException;
import com.bea.wsrp.model.markup.IDependenciesContext;
import com.bea.wsrp.model.markup.IEvent;
import com.bea.wsrp.model.markup.IMarkupParams;
import com.bea.wsrp.model.markup.IRuntimeContext;
import com.bea.wsrp.model.markup.IUpdateResponse;
import com.bea.wsrp.model.markup.IUserContext;
import com.bea.wsrp.producer.adapter.struts.AbstractStrutsPortletState;
import com.bea.wsrp.producer.container.BasePortletState;
import com.bea.wsrp.producer.container.PortletAdapter;
import com.bea.wsrp.producer.container.SimpleContextAdapter;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.descriptor.WindowMode;
import com.bea.wsrp.util.WsrpConstantUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.beehive.netui.pageflow.internal.DefaultURLRewriter;
import org.w3c.dom.Element;

/**
 * The portal's context adapter: besides the request and response state of the simple adapter it
 * handles events with the portlet's event handlers (window state and mode changes, page flow and
 * Struts actions run through the scoped-content stub, fired events), returns the events raised
 * (see {@link #raiseEvent}), lists render dependencies from the portlet's look-and-feel
 * dependencies file (one markup fragment per line) and finds localized pages
 * ({@code page_fr_CA.jsp}, {@code page_fr.jsp}, then {@code page.jsp}).
 */
public class PortalContextAdapter extends SimpleContextAdapter
{
    private static final Debug debug = Debug.getInstance(PortalContextAdapter.class);

    /** Request attribute holding the incoming event while an event handler's action runs. */
    public static final String EVENT_ATTRIBUTE = "com.bea.wsrp.producer.event";
    private static final String INCOMING = PortalContextAdapter.class.getName() + ".incoming";
    private static final String OUTGOING = PortalContextAdapter.class.getName() + ".outgoing";
    private static final String EVENT_NAME_NS = "urn:bea:wsrp:wlp:v2:events:name";
    private static final String EVENT_TYPE_NS = "urn:bea:wsrp:wlp:v2:events:type";

    private ServletContext servletContext;
    private HttpServletResponse eventResponse;

    /** Queues an event for the consumer, returned with the current interaction or event handling. */
    @SuppressWarnings("unchecked")
    public static void raiseEvent(HttpServletRequest request, String name, Object payload)
    {
        List<Object[]> events = (List<Object[]>) request.getAttribute(OUTGOING);
        if (events == null)
            request.setAttribute(OUTGOING, events = new ArrayList<Object[]>());
        events.add(new Object[] {name, payload});
    }

    public void preInvokeRender(HttpServletRequest request, HttpServletResponse response, ServletContext sc,
                                IMarkupParams markupParams, String portletHandle, String portletKey,
                                PortletDescriptor descriptor, WindowMode mode, IRuntimeContext runtimeContext,
                                IUserContext userContext)
    {
        servletContext = sc;
        super.preInvokeRender(request, response, sc, markupParams, portletHandle, portletKey, descriptor, mode,
                              runtimeContext, userContext);
    }

    public void preInvokeRenderDependencies(HttpServletRequest request, HttpServletResponse response,
                                            ServletContext sc, IMarkupParams markupParams, String portletHandle,
                                            String portletKey, PortletDescriptor descriptor, WindowMode mode,
                                            IRuntimeContext runtimeContext, IUserContext userContext)
        throws OperationFailedException
    {
        servletContext = sc;
    }

    public void wireupEventSubscriptions(HttpServletRequest request, HttpServletResponse response, ServletContext sc,
                                         BasePortletState state, PortletAdapter portletAdapter)
    {
        servletContext = sc;
        eventResponse = response;
        portletState = state;
    }

    @SuppressWarnings("unchecked")
    public void populateIncomingEvent(HttpServletRequest request, IEvent event)
    {
        List<IEvent> events = (List<IEvent>) request.getAttribute(INCOMING);
        if (events == null)
            request.setAttribute(INCOMING, events = new ArrayList<IEvent>());
        events.add(event);
    }

    /** Runs, for each incoming event, the actions of the portlet's handlers for its name. */
    @SuppressWarnings("unchecked")
    public void fireEvents(HttpServletRequest request) throws Throwable
    {
        List<IEvent> events = (List<IEvent>) request.getAttribute(INCOMING);
        if (events == null || portletState == null)
            return;
        for (IEvent event : events)
            for (HandleEventType handler : portletState.getPortletDescriptor().getEventHandlers())
                if (event.getName() != null && event.getName().getLocalPart().equals(eventName(handler)))
                    handle(request, event, handler);
    }

    public void postInvokeHandleEvents(HttpServletRequest request, ServletContext sc)
    {
        request.removeAttribute(INCOMING);
        super.postInvokeHandleEvents(request, sc);
    }

    public void addEvents(PerformBlockingInteractionResponse response, HttpServletRequest request)
    {
        if (response.getUpdateResponse() != null)
            addEvents(request, response.getUpdateResponse());
    }

    public void addEvents(HttpServletRequest request, HandleEventsResponse response)
    {
        addEvents(request, response.getUpdateResponse() != null ? response.getUpdateResponse()
                                                                 : response.addUpdateResponse());
    }

    public void addDependencyTags(IRuntimeContext runtimeContext, IDependenciesContext dependencies,
                                  HttpServletRequest request, HttpServletResponse response)
    {
        String uri = portletState == null ? null : portletState.getPortletDescriptor().getLafDependenciesUri();
        InputStream in = uri == null || servletContext == null ? null : servletContext.getResourceAsStream(uri);
        if (in == null)
            return;
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try
            {
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                    if (line.trim().length() > 0)
                        dependencies.addDependency(line.trim());
            }
            finally
            {
                reader.close();
            }
        }
        catch (java.io.IOException e)
        {
            debug.out("Cannot read " + uri, e);
        }
    }

    /** The request locale's variant of a page (language and country, then language), else the page. */
    public String resolveL10nPath(ServletContext sc, HttpServletRequest request, String uri)
    {
        Locale locale = request.getLocale();
        int dot = uri.lastIndexOf('.');
        if (locale == null || dot <= uri.lastIndexOf('/'))
            return uri;
        String[] suffixes = {"_" + locale.getLanguage() + "_" + locale.getCountry(), "_" + locale.getLanguage()};
        for (String suffix : suffixes)
        {
            String candidate = uri.substring(0, dot) + suffix + uri.substring(dot);
            try
            {
                if (!suffix.endsWith("_") && sc.getResource(candidate) != null)
                    return candidate;
            }
            catch (java.net.MalformedURLException e)
            {
                return uri;
            }
        }
        return uri;
    }

    @SuppressWarnings("unchecked")
    private static void addEvents(HttpServletRequest request, IUpdateResponse update)
    {
        List<Object[]> events = (List<Object[]>) request.getAttribute(OUTGOING);
        if (events == null)
            return;
        for (Object[] e : events)
        {
            IEvent event = update.addEvent();
            event.setName(new QName(EVENT_NAME_NS, (String) e[0]));
            event.setType(new QName(EVENT_TYPE_NS, "custom"));
            event.setPayload(e[1] instanceof Element || e[1] == null ? e[1] : String.valueOf(e[1]));
        }
        request.removeAttribute(OUTGOING);
    }

    private static String eventName(HandleEventType h)
    {
        if (h instanceof HandleGenericEventType) return ((HandleGenericEventType) h).getEvent();
        if (h instanceof HandleCustomEventType) return ((HandleCustomEventType) h).getEvent();
        if (h instanceof HandlePortalEventType) return ((HandlePortalEventType) h).getEvent();
        if (h instanceof HandlePageFlowEventType) return ((HandlePageFlowEventType) h).getAction();
        if (h instanceof HandleStrutsEventType) return ((HandleStrutsEventType) h).getAction();
        if (h instanceof HandleFacesEventType) return ((HandleFacesEventType) h).getEventName();
        return null;
    }

    private void handle(HttpServletRequest request, IEvent event, HandleEventType handler) throws Exception
    {
        if (handler.getChangeWindowStateArray().length > 0)
            portletState.setNewWindowState(WsrpConstantUtils.getNamespacedWindowStateName(
                handler.getChangeWindowStateArray(0).getNewState()));
        if (handler.getChangeWindowModeArray().length > 0)
            portletState.setNewPortletMode(WsrpConstantUtils.getNamespacedModeName(
                handler.getChangeWindowModeArray(0).getNewMode()));
        for (InvokePageFlowActionType a : handler.getInvokePageFlowActionArray())
            runAction(request, event, a.getAction());
        for (NetuixType a : handler.getInvokeStrutsActionArray())
            runAction(request, event, ((Element) a.getDomNode()).getAttribute("action"));
        for (HandleEventType.ActionType fire : handler.getFireEventArray())
            raiseEvent(request, fire.getEvent(), event.getPayload());
        for (HandleEventType.ActionType fire : handler.getFireCustomEventArray())
            raiseEvent(request, fire.getEvent(), event.getPayload());
    }

    /** Runs an action of the portlet's view content, with the event as request attribute. */
    private void runAction(HttpServletRequest request, IEvent event, String action) throws Exception
    {
        PortletDescriptor.MarkupType markup = portletState.getPortletDescriptor().getMarkupTypes().get("text/html");
        WindowMode view = markup == null ? null : markup.getMode("wsrp:view");
        RequestState state = new RequestState();
        state.setAction(action);
        state.setUri(view == null ? null : view.getContentUri());
        state.setScopeKey(portletState.getNamespacePrefix());
        state.setPersistedStateScopeKeyOverride(portletState.getScopeKey());
        request.setAttribute(EVENT_ATTRIBUTE, event);
        try
        {
            ResponseState result = AdapterFactory.getInstance(new DefaultURLRewriter())
                .processAction(request, eventResponse, servletContext, state, true);
            if (result.getCurrentContentUri() != null && !result.isRedirect()
                && portletState instanceof AbstractStrutsPortletState)
                ((AbstractStrutsPortletState) portletState).setCurrentContentUri(result.getCurrentContentUri());
        }
        finally
        {
            request.removeAttribute(EVENT_ATTRIBUTE);
        }
    }
}
