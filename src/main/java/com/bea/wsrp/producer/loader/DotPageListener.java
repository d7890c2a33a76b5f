package com.bea.wsrp.producer.loader;

import com.bea.netuix.poller.IFileChangeListener;
import com.bea.netuix.xbeans.netuix.MetaType;
import com.bea.netuix.xbeans.netuix.PageType;
import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.descriptor.PageDescriptor;
import com.bea.wsrp.producer.i18n.ProducerLogger;
import com.bea.wsrp.registry.entries.PageEntry;
import com.bea.wsrp.util.ServerAdapter;
import com.bea.wsrp.wlp.extensions.PageDescriptionDocument;
import com.bea.wsrp.wlp.extensions.PageDescriptionType;
import com.bea.xml.XmlObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * <p/>
 * The Listener that sits along side the page poller watching for files
 * that match the pattern defined (.page)
 */
class DotPageListener implements IFileChangeListener
{
    private static final Debug debug = Debug.getInstance(DotPageListener.class);

    /**
     * Kept for PageParser and for config lookups on every callback.
     */
    private ServletContext servletContext;
    /**
     * Static and shared by all instances. It maps a file path to the published definition label,
     * so that change and delete can find the repository entry.
     */
    private static final Map<String, String> filePathToHandleMap = new HashMap<String, String>();

    DotPageListener(ServletContext servletContext)
    {
        this.servletContext = servletContext;
    }


    /**
     * Get the file extension that is to be polled
     *
     * @return the extension ex. ".jpf"
     */
    public String getExtension()
    {
        return ".page";
    }

    /**
     * Method to indicate that the listener should exclude files in the path 
     * passed  and it should not be polled.
     * @param filePath
     * @return true to exclude the file , false otherwise
     */
    public boolean excludeFile(String filePath)
    {
        // No .page file is ever excluded.
        return false;
    }

    /**
     * Invoked when finding a file that has not been parsed before Most often this happens at startup when the files are
     * picked up the first time around
     *
     * @param parsedFile      Parsed file
     * @param filePath        the path where the file resides
     * @param changedSincePreviousRun true if this file is new or changed from it's previous run
     */
    public void onNewFile(XmlObject parsedFile, String filePath, boolean changedSincePreviousRun)
    {
        /*
        * This a PageType parsed in most probability by the customizable xbean compiler for
        * the xbean generated from the box.portlet.xsd.
        */

        if (debug.ON)
        {
            debug.out("Page file added at : " + filePath);
        }
        // Parsed objects that are not PageType are ignored without logging.
        if (parsedFile instanceof PageType)
        {

            PageType pageType = (PageType) parsedFile;
            if (shouldOffer(pageType))
            {
                // during portlet launch, people can create page definition on the fly
                // in which case the file name is different from the definition label in the page definition
                PageDescriptor current = PageRepository.getInstance().find(pageType.getDefinitionLabel());

                // Pages are keyed by definition label, so the first file to publish a label keeps
                // it. Another file with the same label is logged and skipped.
                if (current != null && !filePath.equals(current.getPath()))
                {
                    ProducerLogger.logDuplicateFile(ServerAdapter.getWebAppName((servletContext)), filePath,
                        current.getPath());
                }
                else
                {
                    PageDescriptorImpl pageDescriptor = createPageDescriptor(filePath, pageType);
                    PageRepository.getInstance().publish(pageType.getDefinitionLabel(), pageDescriptor, changedSincePreviousRun);
                    synchronized (filePathToHandleMap)
                    {
                        // The path is recorded only on publish, so a skipped duplicate leaves no
                        // entry.
                        filePathToHandleMap.put(filePath, pageDescriptor.getDefinitionLabel());
                    }
                }
            }
        }
    }

    /**
     * Convenience method that notifies of many new Descriptors
     *
     * @param parsedFiles     Parsed file
     * @param filePaths       the path where the file resides
     * @param changedSincePreviousRun true if this file is new or changed from it's previous run
     */
    public void onNewFiles(List<XmlObject> parsedFiles, List<String> filePaths, boolean changedSincePreviousRun)
    {
        // The lists are read by the same index, so filePaths must be at least as long as
        // parsedFiles. changedSincePreviousRun is forwarded as given.
        for (int i = 0; i < parsedFiles.size(); i++)
        {
            onNewFile(parsedFiles.get(i), filePaths.get(i), changedSincePreviousRun);
        }
    }

    /**
     * File that was updated at the path provided
     *
     * @param parsedFile Parsed file
     * @param filePath   the path to the file
     */
    public void onChangedFile(XmlObject parsedFile, String filePath)
    {

        if (debug.ON)
        {
            debug.out("Page file updated at : " + filePath);
        }
        if (parsedFile instanceof PageType)
        {
            PageType pageType = (PageType) parsedFile;
            if (shouldOffer(pageType))
            {
                PageDescriptorImpl pageDescriptor = createPageDescriptor(filePath, pageType);

                synchronized (filePathToHandleMap)
                {
                    String _handle = filePathToHandleMap.get(filePath);
                    // The label changed in the same file. The old label's entry goes, and so does
                    // any entry already under the new label, before republishing.
                    if (_handle != null && !_handle.equals(pageType.getDefinitionLabel()))
                    {
                        PageRepository.getInstance().remove(_handle);
                        filePathToHandleMap.remove(filePath);

                        // when file is changed but the defintion label is changed
                        // need to check if some previous entry needs to be removed
                        PageRepository.getInstance().remove(pageType.getDefinitionLabel());
                    }

                    PageRepository.getInstance().publish(pageType.getDefinitionLabel(), pageDescriptor, true);
                    filePathToHandleMap.put(filePath, pageType.getDefinitionLabel());
                }
            }
            else // not remote offerable anymore so remove from repository
            {
                // The entry under the label the path was published with is removed, and so is
                // the path's map entry.
                synchronized (filePathToHandleMap)
                {
                    PageRepository.getInstance().remove(filePathToHandleMap.remove(filePath));
                }
            }
        }
    }

    /**
     * Portlet definition file was deleted at the path provided
     *
     * @param filePath the path to the Portlet definition file
     */
    public void onDeletedFile(String filePath)
    {

        if (debug.ON)
        {
            debug.out("Page file deleted at : " + filePath);
        }

        synchronized (filePathToHandleMap)
        {
            // get the handle for this path
            String handle = filePathToHandleMap.remove(filePath);

            // The handle is null for a path that was never published, such as a duplicate or a
            // page that was not offered.
            PageRepository.getInstance().remove(handle);
        }
    }

    /**
     * factory method to create a PageDescriptorImpl.
     *
     * @param filePath The filepath where this file is found
     * @param pageType  The generated PageDescription
     * @return PageDescriptorImpl wrapping PageDescriptionType (if exists)
     * @see PageDescriptorImpl
     */
    private PageDescriptorImpl createPageDescriptor(String filePath, PageType pageType)
    {

        PageDescriptionType pageDescriptionType = PageParser.parse(filePath, pageType, servletContext);

        PageDescriptionDocument pageDescriptionDocument = PageDescriptionDocument.Factory.newInstance();
        pageDescriptionDocument.setPageDescription(pageDescriptionType);

        /*
         * Now access the parent Node, if it is a theme element (using the
         * localName, that should do since our parser namespace aware = true),
         * then lets read the theme value from it.
         */

        Node node = pageType.getDomNode().getParentNode();

        // Only a page inside a theme element gets a theme. Local names are compared, so the
        // namespace prefix does not matter.
        if ("theme".equals(node.getLocalName()))
        {
            /*
             * Since we couldn't not have access to this property in the input
             * xsd, let's add the theme extension attribute manually from here.
             */

            pageDescriptionType = pageDescriptionDocument.getPageDescription();
            // Set on the description read back from the document, so the document carries the
            // theme.
            pageDescriptionType.setTheme(((Element) node).getAttribute("markupName"));
            // TODO: what about locale?
        }

        // create a descriptor
        PageDescriptorImpl pageDescriptor = new PageDescriptorImpl();
        pageDescriptor.setPageDescription(pageDescriptionDocument);
        // Set box path
        pageDescriptor.setPath(filePath);


        // registry entry
        String handle = pageDescriptionDocument.getPageDescription().getPageHandle();
        // The title must be present. It supplies both the entry name and the entry title.
        String name = pageDescriptionDocument.getPageDescription().getTitle().getValue();

        // registry entry
        PageEntry pageEntry = new PageEntry(name, handle);

        if (pageDescriptionDocument.getPageDescription().isSetDescription())
        {
            pageEntry.setDescription(pageDescriptionDocument.getPageDescription().getDescription().getValue());
        }

        pageEntry.setTitle(pageDescriptionDocument.getPageDescription().getTitle().getValue());
        pageDescriptor.setRegistryEntry(pageEntry);

        //meta
        HashMap<String, String[]> metadata = new HashMap<String, String[]>(pageType.getMetaArray().length);
        for (MetaType metaType : pageType.getMetaArray())
        {
            // Reuses name after the entry was built with the title, so the entry is unaffected.
            name = metaType.getName();
            // name could be across multiple lines
            String content = metaType.getContent();

            String[] values;
            if (metaType.isSetSeparator())
            {
                // The separator is a regex, and trailing empty values are dropped. For example,
                // "x;y;" with ";" gives ["x","y"].
                values = content.split(metaType.getSeparator());
            }
            else
            {
                values = new String[1];
                values[0] = content;
            }

            // A repeated meta name overwrites the earlier values.
            metadata.put(name, values);
        }

        pageDescriptor.setMetadata(metadata);
        for (String keyword : metadata.keySet())
        {
            pageEntry.addKeywords(keyword, metadata.get(keyword));
        }
        return pageDescriptor;
    }

    private boolean shouldOffer(PageType pageType)
    {

        // An explicit offerRemote always decides, even false. Without it, the producer default
        // decides.
        return pageType.isSetOfferRemote() && pageType.getOfferRemote()
               || !pageType.isSetOfferRemote()
                  && ProducerConfig.getInstance(servletContext).getOfferRemoteDefault();
    }

    /**
     * Returns the priority where this listener will get fired, priority of 1 essentially means that
     * this will get fired last
     *
     * @return int
     */
    public int getPriority()
    {
        // Priority 1 fires this listener last.
        return 1;
    }

}
