package com.bea.wsrp.producer.container;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.model.markup.INavigationalContext;
import com.bea.wsrp.model.markup.PortletStateChange;
import com.bea.wsrp.model.markup.state.IOpaqueState;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.util.WsrpConstantUtils;

import java.io.IOException;

/**
 * This class is responsible for holding information about a request to a portlet and can be subclassed to provide
 * application state information in order to provide REST representations of the state of an application.
 * If subclassed, uses can override:
 * <p/>
 * <UL>
 * <LI>getOpaqueState() to provide any Portlet-specififc state to the REST representation of the portlet.</LI>
 * </UL>
 */
public class BasePortletState
{
    private static final Debug DEBUG = Debug.getInstance(BasePortletState.class);
    /**
     * A reference to the descriptor for this portlet
     */
    private PortletDescriptor portletDescriptor;

    /**
     * The title of this instance of the portlet
     */
    private String title;

    /**
     * The current portlet mode. For mode names like "view", the portlet mode will be expressed as
     * "wsrp:view".  Extended modes are prefixed in this
     * manner:  "wlp:portlet:mode:edit."
     */
    private String portletMode = "wsrp:view";

    /**
     * The new portlet mode for this getMarkup request
     */
    private String newPortletMode;

    /**
     * The current window state for the current portlet. Should be prefixed with "wsrp:"
     * for its namespace, as in "wsrp:maximized."
     */
    private String windowState = "wsrp:normal";

    /**
     * The new window state for this getMarkup request
     */
    private String newWindowState;

    /**
     * If this portlet sent the user somewhere, the redirect is here.
     */
    private String redirectUrl;

    /**
     * The handle for the portlet instance.
     */
    private String portletHandle;

    /**
     * A value used to identify portlets within their scope. Typically, this is set to the
     * portlet handle.
     */
    private String portletInstanceKey;

    /**
     * The registration handle being used by WSRP to identify this producer session.
     */
    private String registrationHandle;

    /**
     * The User Context Key for the current user.
     */
    private String userContextKey;

    /**
     * Namespace to be used for prefixing the portlet's parameters
     */
    private String namespacePrefix;

    /**
     * Scope key to be used for identifying portlet scope
     */
    private final String scopeKey;

    /**
     * A label for the parameter scope. For example, this could be used to label
     * named windows.
     */
    private String instanceLabel;

    /**
     * The opaque state that is encoded into URLs. An instance of IOpaqueState.  IOpaqueState is a marker interface which
     * should be implemented by subclasses in order to provide Portlet specific state information.
     */
    private IOpaqueState opaqueState;
    /**
     * An indication of whether or not the GetMarkupRequest wants to mutate the producer-supported portlet state.
     */
    private PortletStateChange portletStateChange = PortletStateChange.readOnly;

    /**
     * This class contains the state necessary to create markup for a portlet.
     * <p/>
     * Examine the GetMarkupRequest to see if an existing state has been sent back to the portlet and adopt the
     * previous state if provided.  If not, create a new OpaqueState subclass.
     *
     * @param pd The PortletDescriptor describing the portlet for which markup should be generated.
     * @param gmr The GetMarkupRequest containing all the state information for the request.
     * @param  currentState previously encoded state returned from user interaction
     * @param stateChange whether the consumer wants to mutate the producer-supported portlet state
     *
     * @throws java.io.IOException If there is a problem reading the existing state.
     */
    protected BasePortletState( PortletDescriptor pd,
                                          GetMarkupRequest gmr, INavigationalContext currentState, PortletStateChange stateChange) throws IOException
    {
        // gmr must not be null. Without markup params, or with null entries in them, the mode
        // stays "wsrp:view" and the window state stays "wsrp:normal".
        portletDescriptor = pd;
        if(gmr.getMarkupParams() != null)
        {
            if (gmr.getMarkupParams().getMode() != null)
                portletMode = gmr.getMarkupParams().getMode();

            if (gmr.getMarkupParams().getWindowState() != null)
                windowState = gmr.getMarkupParams().getWindowState();
        }

        // whether the consumer wants to mutate the producer-supported portlet state
        portletStateChange = stateChange;


        // portletHandle is read before the runtime context below because it is the fallback for
        // both portletInstanceKey and instanceLabel.
        if (gmr.getPortletContext() != null)
            portletHandle = gmr.getPortletContext().getPortletHandle();

        if (gmr.getRegistrationContext() != null)
            registrationHandle = gmr.getRegistrationContext().getRegistrationHandle();

        // With no runtime context, portletInstanceKey and instanceLabel both stay null.
        if (gmr.getRuntimeContext() != null)
        {
            if(gmr.getRuntimeContext().getPortletInstanceKey() != null)
                portletInstanceKey = gmr.getRuntimeContext().getPortletInstanceKey();
            else
                portletInstanceKey = portletHandle;

            if(gmr.getRuntimeContext().getNamespacePrefix() != null)
                instanceLabel = gmr.getRuntimeContext().getNamespacePrefix();
            else
                instanceLabel = portletHandle;
        }


        // Form the scope key as the mode-prefixed portlet instance key
        scopeKey = getModePrefixed( portletInstanceKey, portletMode );

        // Form the namespace prefix
        namespacePrefix = getModePrefixed( instanceLabel, portletMode );

        if (gmr.getUserContext() != null)
        {
            userContextKey = gmr.getUserContext().getUserContextKey();
        }
        // The opaque state comes from the first available source: the decoded value of
        // currentState, then a clone of the request's navigational context, then a new state from
        // the request.
        if( currentState != null && currentState.getDecodedOpaqueValue() != null)
        {
           opaqueState = currentState.getDecodedOpaqueValue();
        }
        else if(gmr.getMarkupParams() != null && gmr.getMarkupParams().getNavigationalContext() != null
            && gmr.getMarkupParams().getNavigationalContext().getDecodedOpaqueValue() != null)
        {
           // We will possibly mutate the parameter navigational context
           // so copy it for this request only
           IOpaqueState decodedState = gmr.getMarkupParams().getNavigationalContext().getDecodedOpaqueValue();

           try
           {
              // The clone keeps later changes to opaqueState out of the request's navigational
              // context. If cloning is not supported, the exception is only logged and opaqueState
              // stays null.
              opaqueState = (IOpaqueState)decodedState.clone();
           }
           catch (CloneNotSupportedException cnse)
           {
              DEBUG.out(cnse);
           }
       }
        else
        {
            // Build the State from scratch
            opaqueState = gmr.createOpaqueNavigationalState();
        }
    }

    /**
     * Accessor
     *
     * @return The PortletDescriptor associated with this portlet.
     */
    public PortletDescriptor getPortletDescriptor()
    {
        return portletDescriptor;
    }

    /**
     * Accessor
     *
     * @return The title for this portlet.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Accessor
     *
     * @param t The new title for this portlet.
     */
    public void setTitle(String t)
    {
        this.title = t;
    }

    /**
     * Accessor
     *
     * @return The handle of the portlet instance.
     */
    public String getPortletHandle()
    {
        return portletHandle;
    }

    /**
     * Accessor
     * @param portletHandle the handle for the portlet instance
     */
    public void setPortletHandle(String portletHandle)
    {
        this.portletHandle = portletHandle;
    }

    /**
     * Accessor
     *
     * @return The instance ID, by which the portlet identifies itself within the current scope.
     */
    public String getPortletInstanceKey()
    {
        return portletInstanceKey;
    }

    /**
     * Accessor
     *
     * @return True if this portlet wants to redirect to another page, and false otherwise.
     */
    public boolean isRedirect()
    {
        // Any non-null redirect URL, including an empty one, counts as a redirect.
        return getRedirectUrl() != null;
    }

    /**
     * Accessor
     *
     * @param redirectUrl Middleware can set the redirection for this portlet if necessary.
     */
    public void setRedirectUrl(String redirectUrl)
    {
        this.redirectUrl = redirectUrl;
    }

    /**
     * Accessor
     *
     * @return A value representing the redirection desired.
     */
    public String getRedirectUrl()
    {
        return redirectUrl;
    }

    /**
     * Accessor
     *
     * @return A string-encoded representation of the current window state.
     */
    public String getWindowState()
    {
        return windowState;
    }

    /**
     * Accessor
     *
     * @return A returns the textual and unprefixed name of the window state (normal, minimized, or maximized).
     */
    public String getLocalWindowStateName()
    {
        // windowState is never null here, because it starts as "wsrp:normal" and the constructor
        // only replaces it with a non-null value.
        String localName = getWindowState();
        int index;
        // Everything up to and including the first "wsrp:" is dropped. For example,
        // "wsrp:maximized" becomes "maximized", and a value without "wsrp:" is returned as is.
        if ((index = localName.indexOf("wsrp:")) != -1)
            localName = localName.substring(index + "wsrp:".length());

        return localName;
    }

    /**
     * Accessor
     *
     * @param newWindowState A string-encoded representation of the current desired window state.
     */
    public void setNewWindowState(String newWindowState)
    {
        this.newWindowState = newWindowState;
    }

    /**
     * Accessor
     *
     * @return The window state desired for this portlet.
     */
    public String getNewWindowState()
    {
        return newWindowState;
    }

    /**
     * Accessor
     *
     * @return A string-encoded representation of the current portlet mode.
     */
    public String getPortletMode()
    {
        return portletMode;
    }

    /**
     * Accessor
     *
     * @return A returns the textual and unprefixed name of the portlet mode (e.g. "view" instead of "wsrp:view")
     */
    public String getLocalPortletModeName()
    {
        // portletMode is never null, for the same reason as windowState.
        String localName = getPortletMode();
        int index;
        // For example, "wsrp:edit" becomes "edit". Extended modes such as "wlp:portlet:mode:edit"
        // contain no "wsrp:" and are returned unchanged.
        if ((index = localName.indexOf("wsrp:")) != -1)
            localName = localName.substring(index + "wsrp:".length());

        return localName;
    }

    /**
     * Accessor
     *
     * @return The registration handle for the producer session.
     */
    public String getRegistrationHandle()
    {
        return registrationHandle;
    }

    /**
     * Accessor
     *
     * @param portletMode A string-encoded representation of the new portlet mode.
     */
    public void setNewPortletMode(String portletMode)
    {
        this.newPortletMode = portletMode;
    }

    /**
     * Accessor
     *
     * @return A string-encoded representation of the new portlet mode.
     */
    public String getNewPortletMode()
    {
        return newPortletMode;
    }

    /**
     * Accessor to the new PortletStateChange requirements defined by the consumer based how the GetMarkupRequest is populated
     *
     * @return PortletStateChange value.
     */
    public PortletStateChange getStateChange()
    {
       return portletStateChange;
    }

    /**
     * Accessor
     *
     * @return User Context Key to be inserted into a hidden form field of rewritable links.
     */
    public String getUserContextKey()
    {
        return userContextKey;
    }


    /**
     * Accessor
     *
     * @return The namespace to be used for prefixing the portlet's parameters
     */
    public String getNamespacePrefix()
    {
        return namespacePrefix;
    }

    /**
     * Accessor
     *
     * @return The scope key to be used by container session logic
     */
    public String getScopeKey()
    {
        return scopeKey;
    }

    /**
     * Accessor
     *
     * @return the optional parameter scope name
     */
    public String getInstanceLabel()
    {
        return instanceLabel;
    }
    
    /**
     * Accessor
     *
     * @return opaque state
     */
    public IOpaqueState getOpaqueState() { return opaqueState; }

    /**
     * Prefixes the mode if different from the default
     * @param base the base string to prefix
     * @param mode the mode to check
     * @return Either the base value, or a prefixed
     */
    protected String getModePrefixed(String base, String mode)
    {
        // In view mode the base is returned unchanged, so the scope key and namespace prefix equal
        // the instance key and label. Any other mode prepends its name, with the
        // "wlp:portlet:mode:" namespace removed, which keeps keys of different modes apart.
        if (!"wsrp:view".equals(mode))
        {
            String modeName = WsrpConstantUtils.denamespaceName(mode,
                    "wlp:portlet:mode:" );
            base = modeName + base;
        }
            
        return base;
    }

}
