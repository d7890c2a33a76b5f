/*
 * Keeps one shared repository of portlet descriptors and answers filtered views of it: enabled
 * portlets by web application, and the non-standard mode and window state names those portlets
 * declare. The custom-name queries start from the enabled-portlet list for all web applications,
 * so a disabled portlet never contributes a name.
 */
package com.bea.wsrp.producer.loader;

import com.bea.wsrp.producer.descriptor.PortletDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The offered portlets, keyed by portlet handle.
 */
public class PortletRepository extends EntityRepository<PortletDescriptor>
{
    /**
     * Created eagerly when the class loads; the private constructor leaves this as the only
     * instance.
     */
    private static final PortletRepository instance = new PortletRepository();

    private PortletRepository()
    {
    }

    public static PortletRepository getInstance()
    {
        return instance;
    }

    /** A new list of the enabled portlets of a web application (its group ID); callers may change it. */
    public List<PortletDescriptor> getPortletDescriptors(String webappName)
    {
        List<PortletDescriptor> result = getAll();
        for (Iterator<PortletDescriptor> it = result.iterator(); it.hasNext();)
        {
            PortletDescriptor d = it.next();
            // A null webappName keeps every enabled portlet; otherwise the group ID must match
            // exactly, so "shop" drops a portlet in group "Shop".
            if (!d.isEnabled() || (webappName != null && !webappName.equals(d.getGroupID())))
                it.remove();
        }
        return result;
    }

    /** Mode names outside the standard wsrp: ones that enabled portlets offer, each once. */
    public List<String> getCustomModes()
    {
        return getCustomNames(true);
    }

    /** Window state names outside the standard wsrp: ones that enabled portlets offer, each once. */
    public List<String> getCustomWindowStates()
    {
        return getCustomNames(false);
    }

    private List<String> getCustomNames(boolean modes)
    {
        List<String> names = new ArrayList<String>();
        for (PortletDescriptor d : getPortletDescriptors(null))
        {
            for (PortletDescriptor.MarkupType markupType : d.getMarkupTypes().values())
            {
                // One loop serves both queries: the flag picks which name iterator of the markup
                // type is walked.
                for (Iterator<String> it = modes ? markupType.getModeNames() : markupType.getWindowStates(); it.hasNext();)
                {
                    String name = it.next();
                    // Names are compared case-sensitively and kept in first-seen order; for
                    // example "wsrp:view" is skipped, while "preview" offered by two portlets is
                    // added once.
                    if (!name.startsWith("wsrp:") && !names.contains(name))
                        names.add(name);
                }
            }
        }
        return names;
    }
}
