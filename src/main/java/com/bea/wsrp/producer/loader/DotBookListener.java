package com.bea.wsrp.producer.loader;

import com.bea.netuix.poller.IFileChangeListener;
import com.bea.netuix.xbeans.netuix.BookType;
import com.bea.netuix.xbeans.netuix.MetaType;
import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.producer.config.ProducerConfig;
import com.bea.wsrp.producer.descriptor.BookDescriptor;
import com.bea.wsrp.producer.i18n.ProducerLogger;
import com.bea.wsrp.registry.entries.BookEntry;
import com.bea.wsrp.util.ServerAdapter;
import com.bea.wsrp.wlp.extensions.BookDescriptionDocument;
import com.bea.wsrp.wlp.extensions.BookDescriptionType;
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
 * The Listener that sits along side the book poller watching for files
 * that match the pattern defined (.book)
 */
class DotBookListener implements IFileChangeListener
{
    private static final Debug debug = Debug.getInstance(DotBookListener.class);

    /**
     * Kept for BookParser and for config lookups on every callback.
     */
    private ServletContext servletContext;
    /**
     * Static, so all instances share it. It maps a file path to the definition label that the file
     * was published under. This lets change and delete find the repository entry.
     */
    private static final Map<String, String> filePathToHandleMap = new HashMap<String, String>();

    DotBookListener(ServletContext servletContext)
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
        return ".book";
    }

    /**
     * Method to indicate that the listener should exclude files in the path 
     * passed  and it should not be polled.
     * @param filePath
     * @return true to exclude the file , false otherwise
     */
    public boolean excludeFile(String filePath)
    {
        // No .book file is ever excluded.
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
        * This a BookType parsed in most probability by the customizable xbean compiler for
        * the xbean generated from the box.portlet.xsd.
        */

        if (debug.ON)
        {
            debug.out("Book file added at : " + filePath);
        }
        // Parsed objects of any other type are ignored without logging.
        if (parsedFile instanceof BookType)
        {

            BookType bookType = (BookType) parsedFile;
            if (shouldOffer(bookType))
            {
                // during portlet launch, people can create book definition on the fly
                // in which case the file name is different from the definition label in the book definition

                // Not sure whether this technique will cause problems in the case of the BookRepository
                BookDescriptor current = BookRepository.getInstance().findByPath(bookType.getDefinitionLabel());

                // The first file to publish a label keeps it. A second file with the same label is
                // logged and skipped. Reloading the same path re-publishes.
                if (current != null && !filePath.equals(current.getPath()))
                {
                    ProducerLogger.logDuplicateFile(ServerAdapter.getWebAppName((servletContext)), filePath,
                        current.getPath());
                }
                else
                {
                    BookDescriptorImpl bookDescriptor = createBookDescriptor(filePath, bookType);

                    BookRepository.getInstance().publish(bookType.getDefinitionLabel(), bookDescriptor, changedSincePreviousRun);
                    synchronized (filePathToHandleMap)
                    {
                        // Recorded only on publish. A skipped duplicate has no entry, so deleting
                        // it removes nothing.
                        filePathToHandleMap.put(filePath, bookType.getDefinitionLabel());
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
        // filePaths must be at least as long as parsedFiles, because the two lists are read by the
        // same index. Every file is forwarded with the caller's changedSincePreviousRun.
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
            debug.out("Book file updated at : " + filePath);
        }
        if (parsedFile instanceof BookType)
        {
            BookType bookType = (BookType) parsedFile;
            if (shouldOffer(bookType))
            {
                BookDescriptorImpl bookDescriptor = createBookDescriptor(filePath, bookType);

                synchronized (filePathToHandleMap)
                {
                    String _handle = filePathToHandleMap.get(filePath);
                    // The label changed in place. The entry under the old label goes, and so does
                    // any entry already under the new label, before the new one is published.
                    if (_handle != null && !_handle.equals(bookType.getDefinitionLabel()))
                    {
                        BookRepository.getInstance().remove(_handle);
                        filePathToHandleMap.remove(filePath);

                        // when file is changed but the defintion label is changed 
                        // need to check if some previous entry needs to be removed
                        BookRepository.getInstance().remove(bookType.getDefinitionLabel());
                    }
                    BookRepository.getInstance().publish(bookType.getDefinitionLabel(), bookDescriptor, true);
                    filePathToHandleMap.put(filePath, bookType.getDefinitionLabel());
                }

            }
            else // not remote offerable anymore so remove from repository
            {
                // Removes the entry under the label the path was published with, and the path's
                // map entry.
                synchronized (filePathToHandleMap)
                {
                    BookRepository.getInstance().remove(filePathToHandleMap.remove(filePath));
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
            debug.out("Book file deleted at : " + filePath);
        }

        synchronized (filePathToHandleMap)
        {
            // get the handle for this path
            String handle = filePathToHandleMap.remove(filePath);
            // The handle is null when the path was never published, for example because it was
            // skipped as a duplicate or was not offered.
            BookRepository.getInstance().remove(handle);
        }

    }

    /**
     * factory method to create a BookDescriptorImpl.
     *
     * @param filePath The filepath where this file is found
     * @param bookType  The generated BookDescription
     * @return BookDescriptorImpl wrapping BookDescriptionType (if exists)
     * @see BookDescriptorImpl
     */
    private BookDescriptorImpl createBookDescriptor(String filePath, BookType bookType)
    {

        BookDescriptionType bookDescriptionType = BookParser.parse(filePath, bookType, servletContext);

        BookDescriptionDocument bookDescriptionDocument = BookDescriptionDocument.Factory.newInstance();
        bookDescriptionDocument.setBookDescription(bookDescriptionType);

        /*
         * Now access the parent Node, if it is a theme element (using the
         * localName, that should do since our parser namespace aware = true),
         * then lets read the theme value from it.
         */

        Node node = bookType.getDomNode().getParentNode();

        // Comparing local names ignores the namespace prefix, which relies on a namespace-aware
        // parse. Books that are not inside a theme get no theme.
        if ("theme".equals(node.getLocalName()))
        {
            /*
             * Since we couldn't not have access to this property in the input
             * xsd, let's add the theme extension attribute manually from here.
             */

            bookDescriptionType = bookDescriptionDocument.getBookDescription();
            // Reads the description back from the document, so the theme is set on the object the
            // document holds.
            bookDescriptionType.setTheme(((Element) node).getAttribute("markupName"));
            // TODO: what about locale?
        }

        // create a descriptor
        BookDescriptorImpl bookDescriptor = new BookDescriptorImpl();
        bookDescriptor.setBookDescription(bookDescriptionDocument);
        // Set box path
        bookDescriptor.setPath(filePath);


        // registry entry
        String handle = bookDescriptionDocument.getBookDescription().getBookHandle();
        // The title is required. It supplies both the entry name and the entry title.
        String name = bookDescriptionDocument.getBookDescription().getTitle().getValue();

        // registry entry
        BookEntry bookEntry = new BookEntry(name, handle);

        if (bookDescriptionDocument.getBookDescription().isSetDescription())
        {
            bookEntry.setDescription(bookDescriptionDocument.getBookDescription().getDescription().getValue());
        }

        bookEntry.setTitle(bookDescriptionDocument.getBookDescription().getTitle().getValue());
        bookDescriptor.setRegistryEntry(bookEntry);

        //meta
        HashMap<String, String[]> metadata = new HashMap<String, String[]>(bookType.getMetaArray().length);

        for (MetaType metaType : bookType.getMetaArray())
        {
            // Reuses name. The entry was already built with the title, so this does not change it.
            name = metaType.getName();
            // name could be across multiple lines
            String content = metaType.getContent();

            String[] values;
            if (metaType.isSetSeparator())
            {
                // split treats the separator as a regex and drops trailing empties. For example,
                // "a,b,," with "," gives ["a","b"]. Regex metacharacters such as "." must be
                // escaped in the separator.
                values = content.split(metaType.getSeparator());
            }
            else
            {
                // Without a separator, the whole content is a single value.
                values = new String[1];
                values[0] = content;

            }
            // Keyed by meta name, so a repeated name keeps only its last values.
            metadata.put(name, values);
        }

        bookDescriptor.setMetadata(metadata);
        for (String keyword : metadata.keySet())
        {

            // Each meta name becomes a keyword, carrying its split values.
            bookEntry.addKeywords(keyword, metadata.get(keyword));
        }
        return bookDescriptor;
    }

    private boolean shouldOffer(BookType bookType)
    {
        // && binds tighter than ||. An explicit offerRemote is used as is, and only an absent one
        // falls back to the producer default. For example, offerRemote="false" is not offered even
        // when the default is true.
        return bookType.isSetOfferRemote() && bookType.getOfferRemote()
               || !bookType.isSetOfferRemote()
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
        // Priority 1 means this listener fires last among the listeners.
        return 1;
    }

 }
