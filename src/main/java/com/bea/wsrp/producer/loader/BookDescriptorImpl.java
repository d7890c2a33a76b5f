package com.bea.wsrp.producer.loader;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.producer.descriptor.BaseEntityDescriptor;
import com.bea.wsrp.producer.descriptor.BookDescriptor;
import com.bea.wsrp.producer.descriptor.CycleDetectedException;
import com.bea.wsrp.producer.descriptor.UnableToResolveException;
import com.bea.wsrp.util.ServerAdapter;
import com.bea.wsrp.wlp.extensions.BookDescriptionDocument;

import java.util.LinkedHashSet;

import javax.servlet.ServletContext;

/**
 * This class holds a book.
 * Resolving a book returns null if any failures arise and will always have all the information
 * if resolved.
 */
class BookDescriptorImpl
        extends BaseEntityDescriptor
        implements BookDescriptor
{
    // define class specific logger
    private static final Debug debug = Debug.getInstance(BookDescriptorImpl.class);

    /**
     * a mutable version of what was in the xml.
     * .copy() should be called when using to avoid possible modification of the base version
     */
    private BookDescriptionDocument bookDescription;

    public BookDescriptorImpl()
    {
    }

    /**
     * Accessor for the current state of the book descriptor.
     */
    public BookDescriptionDocument getBookDescription()
    {
        // This returns the stored document itself, so callers that change it alter what later
        // resolve calls copy.
        return bookDescription;
    }

    void setBookDescription(BookDescriptionDocument bDescription)
    {
        this.bookDescription = bDescription;
    }

    /**
     * Resolves a copy of the book, starting with an empty set for detecting cycles.
     * @return a BookDescriptionDocument or null if resolution failed.
     */
    public BookDescriptionDocument resolve(ServletContext servletContext)
            throws CycleDetectedException, UnableToResolveException
    {
        // Each top-level resolve starts with a fresh set, so paths visited by earlier calls never
        // count as cycles; 11 is only the initial sizing.
        return resolve(servletContext, new LinkedHashSet<String>(11));
    }

    /**
     * Resolves a copy of the book, using the given set for detecting cycles.
     * @return a BookDescriptionDocument or null if resolution failed.
     */
    public BookDescriptionDocument resolve(ServletContext servletContext, LinkedHashSet<String> setForDetectingCycles)
            throws CycleDetectedException, UnableToResolveException
    {
        if (debug.ON)
        {
            debug.out("Resolving book " + getPath());
        }
        // make a copy of the book, we don't want to modify the base document on each resolve() call
        BookDescriptionDocument newDocument = (BookDescriptionDocument) bookDescription.copy();
        // descend thru hierarchy of book defs resolving groups and pages as appropriate
        boolean isResolved = BookParser.resolveBook(getPath(), newDocument.getBookDescription(), servletContext, setForDetectingCycles);
        // if resolved and not empty
        if (isResolved && ! BookParser.isEmpty(newDocument.getBookDescription()))
        {
            // validate it in it's fully resolved state
            validateDescriptor(ServerAdapter.getWebAppName(servletContext), getPath(), newDocument);
        }
        else
        {
            // none available or valid
            if (debug.ON)
            {
                debug.out("Failures resolving book " + getPath());
            }
            newDocument = null;
        }
        return newDocument;
    }
}
