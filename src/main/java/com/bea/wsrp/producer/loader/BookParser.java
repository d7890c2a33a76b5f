/*
 * Turns a parsed book definition into the description offered to consumers, then resolves that
 * description in place. fill copies titles, descriptions, inline pages and inline books, and keeps
 * untitled pages and books, plus explicit references, as labels to look up later. resolveBook
 * swaps page references for copies taken from PageRepository, and book references for books from
 * BookRepository that are resolved with the same cycle set. A chain of books that returns to one
 * already open raises CycleDetectedException.
 */
package com.bea.wsrp.producer.loader;

import com.bea.netuix.xbeans.netuix.BookType;
import com.bea.netuix.xbeans.netuix.PageType;
import com.bea.wsrp.producer.descriptor.BookDescriptor;
import com.bea.wsrp.producer.descriptor.CycleDetectedException;
import com.bea.wsrp.producer.descriptor.PageDescriptor;
import com.bea.wsrp.producer.descriptor.UnableToResolveException;
import com.bea.wsrp.producer.l10n.ProducerExceptionTextFormatter;
import com.bea.wsrp.wlp.extensions.BookDescriptionDocument;
import com.bea.wsrp.wlp.extensions.BookDescriptionType;

import java.util.LinkedHashSet;

import javax.servlet.ServletContext;

/**
 * Builds and resolves the offered description of a book. Pages and books written inside the book
 * are copied in. A page or book with a definition label but no title, like a pageReference or
 * bookReference, refers to the .page or .book published under that label, and stays a reference
 * until the book is resolved.
 */
public final class BookParser
{
    private static final ProducerExceptionTextFormatter formatter = ProducerExceptionTextFormatter.getInstance();

    private BookParser()
    {
    }

    public static BookDescriptionType parse(String filePath, BookType bookType, ServletContext servletContext)
    {
        BookDescriptionType book = BookDescriptionType.Factory.newInstance();
        fill(book, filePath, bookType);
        return book;
    }

    private static void fill(BookDescriptionType book, String filePath, BookType bookType)
    {
        book.setBookHandle(bookType.getDefinitionLabel());
        // The title falls back to the definition label, so every filled book has a title even when
        // the file gives none.
        PageParser.setText(book.addNewTitle(), bookType.getTitle() != null ? bookType.getTitle() : bookType.getDefinitionLabel());
        if (bookType.getDescription() != null)
            PageParser.setText(book.addNewDescription(), bookType.getDescription());
        // Inline pages and books come first and explicit references are appended after them, so
        // references made by untitled inline items come before those listed in pageReference or
        // bookReference.
        for (PageType page : bookType.getPageArray())
        {
            // A null title is what marks a reference here: the page is not copied, and only its
            // label is kept for resolveContent to look up.
            if (page.getTitle() == null)
                book.addPageReference(page.getDefinitionLabel());
            else
                PageParser.fill(book.addNewPage(), filePath, page);
        }
        // Titled inline books are filled recursively with the same file path, so their own inline
        // items and references are recorded too.
        for (BookType child : bookType.getBookArray())
        {
            if (child.getTitle() == null)
                book.addBookReference(child.getDefinitionLabel());
            else
                fill(book.addNewBook(), filePath, child);
        }
        for (String label : bookType.getPageReferenceArray())
            book.addPageReference(label);
        for (String label : bookType.getBookReferenceArray())
            book.addBookReference(label);
    }

    /**
     * Replaces, in place, the page and book references in the book (and in its inline books) by
     * copies of the offered pages and of the resolved books. setForDetectingCycles holds the paths
     * of the books being resolved further up.
     *
     * @return false when a referenced book could not be resolved
     * @throws CycleDetectedException when the book contains itself
     * @throws UnableToResolveException when a reference names no offered page or book
     */
    public static boolean resolveBook(String path, BookDescriptionType book, ServletContext servletContext,
                                      LinkedHashSet<String> setForDetectingCycles)
        throws CycleDetectedException, UnableToResolveException
    {
        // add returns false when the path is already on the route from the top book, which means a
        // cycle. The throw comes before the try, so this call never removes a path that an outer
        // call still owns.
        if (!setForDetectingCycles.add(path))
            throw new CycleDetectedException(formatter.cycleDetected(path, setForDetectingCycles));
        try
        {
            return resolveContent(path, book, servletContext, setForDetectingCycles);
        }
        finally
        {
            // Only the books above this one count, so a book reached twice by different routes is no cycle.
            setForDetectingCycles.remove(path);
        }
    }

    private static boolean resolveContent(String path, BookDescriptionType book, ServletContext servletContext,
                                          LinkedHashSet<String> setForDetectingCycles)
        throws CycleDetectedException, UnableToResolveException
    {
        // The array is taken before any page is added, so the loop sees only the references, and
        // the copied pages land after the inline pages.
        String[] pageRefs = book.getPageReferenceArray();
        for (String ref : pageRefs)
        {
            PageDescriptor page = PageRepository.getInstance().find(ref);
            // A missing or disabled page stops the whole resolution with an exception rather than
            // being skipped.
            if (page == null || !page.isEnabled())
                throw new UnableToResolveException(formatter.unableToResolve(path, "page", ref));
            book.addNewPage().set(page.getPageDescription().getPageDescription());
        }
        // References are removed from the last index down because each removal shifts later ones
        // left. With three references, removing 2, 1, 0 clears them all, while 0, 1, 2 would
        // remove the first and third and then find no index 2.
        for (int i = pageRefs.length - 1; i >= 0; i--)
            book.removePageReference(i);

        boolean resolved = true;
        // Inline books share this book's file path, so they go through resolveContent rather than
        // resolveBook and add nothing to the cycle set. The array is read before book references
        // are added, so books resolved below are not walked again. &= keeps going after a false,
        // so every child is still resolved.
        for (BookDescriptionType child : book.getBookArray())
            resolved &= resolveContent(path, child, servletContext, setForDetectingCycles);

        String[] bookRefs = book.getBookReferenceArray();
        for (String ref : bookRefs)
        {
            BookDescriptor child = BookRepository.getInstance().find(ref);
            if (child == null || !child.isEnabled())
                throw new UnableToResolveException(formatter.unableToResolve(path, "book", ref));
            // The referenced book's descriptor is given the same cycle set, so the books above
            // stay known to it. A null result only marks this book as not fully resolved, and its
            // reference is still removed below.
            BookDescriptionDocument doc = child.resolve(servletContext, setForDetectingCycles);
            if (doc == null)
                resolved = false;
            else
                book.addNewBook().set(doc.getBookDescription());
        }
        for (int i = bookRefs.length - 1; i >= 0; i--)
            book.removeBookReference(i);
        return resolved;
    }

    /** True when the book holds no page, directly or in its books, and no reference. */
    public static boolean isEmpty(BookDescriptionType book)
    {
        // Any page or unresolved reference makes the book non-empty at once. Otherwise the book is
        // empty only when each inline book is, so a book holding just an empty inline book counts
        // as empty.
        if (book.sizeOfPageArray() > 0 || book.sizeOfPageReferenceArray() > 0 || book.sizeOfBookReferenceArray() > 0)
            return false;
        for (BookDescriptionType child : book.getBookArray())
        {
            if (!isEmpty(child))
                return false;
        }
        return true;
    }
}
