// Stand-in for the portal framework's parsed portlet file type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import java.math.BigInteger;
import java.util.List;

import org.w3c.dom.Element;

/** A portlet definition: its attributes, title bar, meta data and event handlers. */
public class AbstractPortletType extends NetuixType
{
    protected AbstractPortletType(Element e)
    {
        super(e);
    }

    public String getTitle() { return attr("title"); }
    public String getDescription() { return attr("description"); }
    public String getDefinitionLabel() { return attr("definitionLabel"); }
    public String getBackingFile() { return attr("backingFile"); }
    public boolean isSetOfferRemote() { return isSet("offerRemote"); }
    public boolean getOfferRemote() { return bool("offerRemote", false); }
    public boolean isSetRenderCacheable() { return isSet("renderCacheable"); }
    public boolean getRenderCacheable() { return bool("renderCacheable", false); }
    public boolean isSetCacheExpires() { return isSet("cacheExpires"); }
    public BigInteger getCacheExpires() { return integer("cacheExpires"); }
    public boolean isSetLafDependenciesUri() { return isSet("lafDependenciesUri"); }
    public String getLafDependenciesUri() { return attr("lafDependenciesUri"); }
    public boolean getCacheRenderDependencies() { return bool("cacheRenderDependencies", true); }
    public boolean isSetAsyncContent() { return isSet("asyncContent"); }
    public String getAsyncContent() { return attr("asyncContent"); }
    public boolean isSetTitlebar() { return !children("titlebar").isEmpty(); }
    public TitlebarType getTitlebar() { return child(TitlebarType.class, "titlebar"); }
    public MetaType[] getMetaArray() { return array(MetaType.class, "meta"); }
    public HandleGenericEventType[] getHandleEventArray() { return array(HandleGenericEventType.class, "handleEvent"); }
    public HandleCustomEventType[] getHandleCustomEventArray() { return array(HandleCustomEventType.class, "handleCustomEvent"); }
    public HandlePageFlowEventType[] getHandlePageFlowEventArray() { return array(HandlePageFlowEventType.class, "handlePageFlowEvent"); }
    public HandleStrutsEventType[] getHandleStrutsEventArray() { return array(HandleStrutsEventType.class, "handleStrutsEvent"); }
    public HandleFacesEventType[] getHandleFacesEventArray() { return array(HandleFacesEventType.class, "handleFacesEvent"); }
    public HandlePortalEventType[] getHandlePortalEventArray() { return array(HandlePortalEventType.class, "handlePortalEvent"); }

    /** Appends a new, empty handleEvent element. */
    public HandleGenericEventType addNewHandleEvent()
    {
        return addChild(HandleGenericEventType.class, "handleEvent");
    }

    /** The content holder: the portlet element, when it has a content child. */
    public ContentType getContent()
    {
        List<Element> l = children("strutsContent", "pageflowContent", "jspContent", "facesContent");
        return l.isEmpty() ? null : new ContentType(l.get(0));
    }

    /** Holds the portlet's one content element. */
    public static class ContentType
    {
        private final Element content;

        ContentType(Element content)
        {
            this.content = content;
        }

        /** The typed content element (StrutsContentType, PageflowContentType, ...). */
        public NetuixType getAbstractPortletContent()
        {
            return wrap(content);
        }
    }

    /** The title bar: its window state and mode buttons. */
    public static class TitlebarType extends NetuixType
    {
        TitlebarType(Element e)
        {
            super(e);
        }

        public ToggleButtonType[] getToggleButtonArray()
        {
            return array(ToggleButtonType.class, "minimize", "maximize", "delete", "edit", "help", "mode");
        }
    }
}
