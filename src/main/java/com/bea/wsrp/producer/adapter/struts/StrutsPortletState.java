/*
 * Adds to the Struts portlet state the module chosen by an action. setModule keeps the module both
 * in the object and, through setStateParameter, in the navigational state under the portlet mode.
 * The constructor takes the value read from the request as it is.
 */
package com.bea.wsrp.producer.adapter.struts;

import com.bea.wsrp.bind.markup.GetMarkupRequest;
import com.bea.wsrp.model.markup.INavigationalContext;
import com.bea.wsrp.model.markup.PortletStateChange;
import com.bea.wsrp.producer.descriptor.PortletDescriptor;

import java.io.IOException;

/**
 * State of a Struts portlet: the {@link AbstractStrutsPortletState} plus the Struts module last
 * selected by an action. The module is kept in the navigational state as "_module", the name the
 * Struts URL rewriter also uses in action URLs, so later renders stay in that module.
 */
public class StrutsPortletState extends AbstractStrutsPortletState
{
    /**
     * Parameter that holds the module.
     */
    public static final String MODULE = "_module";

    private String module;

    public StrutsPortletState(PortletDescriptor portletDescriptor, GetMarkupRequest getMarkupRequest,
                              INavigationalContext currentState, PortletStateChange portletStateChange,
                              String contentUri, String module)
        throws IOException
    {
        super(portletDescriptor, getMarkupRequest, currentState, portletStateChange, contentUri);
        // Not written to the navigational state here; only setModule does that.
        this.module = module;
    }

    /**
     * @return the module, or null when none was selected yet (the mode's module applies)
     */
    public String getModule()
    {
        return module;
    }

    public void setModule(String module)
    {
        this.module = module;
        // A null module removes "_module" from the opaque state.
        setStateParameter(MODULE, module);
    }
}
