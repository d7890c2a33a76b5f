/*
 * Keeps a Faces portlet's current view path and root view path in step with its opaque
 * navigational state. The constructor reads both paths from the state under the current portlet
 * mode. Each setter updates the cached field and the state together, so a URL written afterwards
 * carries the new value. getDefaultContentURI supplies the descriptor's page when the state names
 * none.
 */
package com.bea.wsrp.producer.adapter.faces;

import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.model.markup.INavigationalContext;
import com.bea.wsrp.model.markup.PortletStateChange;
import com.bea.wsrp.model.markup.state.IOpaqueState;
import com.bea.wsrp.producer.container.BasePortletState;
import com.bea.wsrp.producer.descriptor.DefaultPortletDescriptor;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.descriptor.WindowMode;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * State of a Faces portlet: the view shown (content URI) and the root view of the current
 * navigation (root URI). Both travel in the navigational state under the portlet mode, so a render
 * shows the view the last interaction navigated to.
 */
public class FacesPortletState extends BasePortletState
{
    /**
     * Parameter names in the opaque state. When the mode has no such parameter, a mode-less
     * parameter of the same name, for example one from a plain query string, is found too.
     */
    private static final String CONTENT_URI = "_contentUri";
    private static final String ROOT_URI = "_rootUri";

    private String contentUri;
    private String rootUri;

    public FacesPortletState(PortletDescriptor portletDescriptor, GetMarkupRequest getMarkupRequest,
                             INavigationalContext currentState, PortletStateChange portletStateChange)
        throws IOException
    {
        super(portletDescriptor, getMarkupRequest, currentState, portletStateChange);
        // Read only once, at construction. A later change made to the opaque state by other code
        // does not update these fields.
        contentUri = getStateParameter(CONTENT_URI);
        rootUri = getStateParameter(ROOT_URI);
    }

    public String getContentUri()
    {
        return contentUri;
    }

    public void setContentUri(String contentUri)
    {
        this.contentUri = contentUri;
        setStateParameter(CONTENT_URI, contentUri);
    }

    public String getRootUri()
    {
        return rootUri;
    }

    public void setRootUri(String rootUri)
    {
        this.rootUri = rootUri;
        setStateParameter(ROOT_URI, rootUri);
    }

    /**
     * @return the content URI of the portlet's current mode (the view mode when the current one
     *         has none), or null when the descriptor names none
     */
    public String getDefaultContentURI()
    {
        PortletDescriptor descriptor = getPortletDescriptor();
        if (!(descriptor instanceof DefaultPortletDescriptor))
            return null;
        WindowMode mode = ((DefaultPortletDescriptor) descriptor).getMode(getPortletMode());
        // Falls back to the view mode when the current mode is missing or has no content URI; for
        // example, an edit mode without a page shows the view page.
        if (mode == null || mode.getContentUri() == null)
            mode = ((DefaultPortletDescriptor) descriptor).getMode("wsrp:view");
        return mode == null ? null : mode.getContentUri();
    }

    private String getStateParameter(String name)
    {
        IOpaqueState opaqueState = getOpaqueState();
        if (opaqueState == null)
            return null;
        List<String> values = opaqueState.getParameter(getPortletMode(), name);
        // Only the first value counts. A missing state or a missing parameter gives null.
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    private void setStateParameter(String name, String value)
    {
        IOpaqueState opaqueState = getOpaqueState();
        if (opaqueState != null)
            opaqueState.setParameters(getPortletMode(), name,
                    value == null ? Collections.<String>emptyList() : Collections.singletonList(value));
    }
}
