/*
 * Holds, for one request, the page that a Struts or page flow portlet shows and the action form
 * kept for the next render. The page comes from the consumer's navigational state when the state
 * is built. setCurrentContentUri writes it back through setStateParameter into the opaque state,
 * under the current portlet mode. The form lives only in this object and is never written to the
 * navigational state.
 */
package com.bea.wsrp.producer.adapter.struts;

import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.model.markup.INavigationalContext;
import com.bea.wsrp.model.markup.PortletStateChange;
import com.bea.wsrp.model.markup.state.IOpaqueState;
import com.bea.wsrp.producer.container.BasePortletState;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;

import java.io.IOException;
import java.util.Collections;

import org.apache.struts.action.ActionForm;

/**
 * State of a Struts or page flow portlet for one request: the page currently shown, kept in the
 * navigational state as "_next" under the portlet mode, and the action form handed from an action
 * to the following render.
 */
public abstract class AbstractStrutsPortletState extends BasePortletState
{
    /**
     * Parameter of the navigational state that holds the current content URI.
     */
    public static final String NEXT = "_next";

    /**
     * The page currently shown; null when the consumer sent none.
     */
    private String currentContentUri;
    private ActionForm remoteActionForm;

    /**
     * @param contentUri the current content URI sent back by the consumer, or null
     */
    protected AbstractStrutsPortletState(PortletDescriptor portletDescriptor, GetMarkupRequest getMarkupRequest,
                                         INavigationalContext currentState, PortletStateChange portletStateChange,
                                         String contentUri)
        throws IOException
    {
        super(portletDescriptor, getMarkupRequest, currentState, portletStateChange);
        // Taken as given and not copied into the opaque state; only setCurrentContentUri writes it
        // there.
        this.currentContentUri = contentUri;
    }

    public String getCurrentContentUri()
    {
        return currentContentUri;
    }

    /**
     * Sets the page to show and records it in the navigational state, so that URLs and the
     * interaction response carry it back.
     */
    public void setCurrentContentUri(String currentContentUri)
    {
        this.currentContentUri = currentContentUri;
        setStateParameter(NEXT, currentContentUri);
    }

    public ActionForm getRemoteActionForm()
    {
        return remoteActionForm;
    }

    public void setRemoteActionForm(ActionForm remoteActionForm)
    {
        this.remoteActionForm = remoteActionForm;
    }

    /**
     * Stores a single-valued parameter under the portlet mode in the opaque state; a null value
     * removes it.
     */
    protected void setStateParameter(String name, String value)
    {
        IOpaqueState opaqueState = getOpaqueState();
        // With no opaque state, the field updated by the caller still changes, but nothing is
        // recorded for the consumer.
        if (opaqueState != null)
            opaqueState.setParameters(getPortletMode(), name,
                    value == null ? Collections.<String>emptyList() : Collections.singletonList(value));
    }
}
