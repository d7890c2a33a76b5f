/*
 * Keeps the book descriptors under their labels and hands out resolved copies of the enabled ones,
 * one document per book that resolves.
 */
package com.bea.wsrp.producer.loader;

import com.bea.wsrp.producer.descriptor.BookDescriptor;
import com.bea.wsrp.producer.i18n.ProducerLogger;
import com.bea.wsrp.wlp.extensions.BookDescriptionDocument;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * The offered books, keyed by definition label.
 */
public class BookRepository extends EntityRepository<BookDescriptor>
{
    private static final BookRepository instance = new BookRepository();

    private BookRepository()
    {
    }

    public static BookRepository getInstance()
    {
        return instance;
    }

    /**
     * The enabled books, each resolved into a new copy. A book that is empty, contains itself or
     * refers to something not offered is left out, and the last two are logged.
     */
    public List<BookDescriptionDocument> getBookDescriptions(ServletContext servletContext)
    {
        List<BookDescriptionDocument> books = new ArrayList<BookDescriptionDocument>();
        // getAll returns a copy, so the repository lock is not held while each book is resolved.
        for (BookDescriptor book : getAll())
        {
            try
            {
                // A disabled book gives null, as does a resolve that returns null, and a null is
                // left out. Any exception is logged with the book's path and the loop goes on, so
                // one bad book does not hide the rest.
                BookDescriptionDocument resolved = book.isEnabled() ? book.resolve(servletContext) : null;
                if (resolved != null)
                    books.add(resolved);
            }
            catch (Exception e)
            {
                ProducerLogger.logBookNotResolved(book.getPath(), e);
            }
        }
        return books;
    }
}
