/*
 * Builds a set of the offered portlet handles once. It then removes every page that fails
 * isOffered from the page list and every book that prune rejects from the book list. prune
 * recurses through nested books, pruning each book's pages before its sub-books and deciding last
 * whether anything is left.
 */
package com.bea.wsrp.producer.handlers.metadata;

import com.bea.wsrp.producer.descriptor.PortletDescriptor;
import com.bea.wsrp.producer.handlers.auth.AuthorizationServiceAdapter;
import com.bea.wsrp.producer.loader.BookParser;
import com.bea.wsrp.wlp.extensions.BookDescriptionDocument;
import com.bea.wsrp.wlp.extensions.BookDescriptionType;
import com.bea.wsrp.wlp.extensions.PageDescriptionDocument;
import com.bea.wsrp.wlp.extensions.PageDescriptionType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps the offered pages and books consistent with the offered portlets: a page is offered only
 * when the user may see it and every portlet on it is offered. Inside a book, pages and books
 * that are not offered are removed, and a book left empty (or one the user may not see) is
 * dropped. The lists and the documents in them are changed in place.
 */
public final class OfferedResourcesFilter
{
    private OfferedResourcesFilter()
    {
    }

    public static void filter(HttpServletRequest request, List<PageDescriptionDocument> pages,
                              List<BookDescriptionDocument> books, List<PortletDescriptor> portlets)
    {
        // A set gives fast lookups for every portlet reference on every page, and duplicate
        // handles collapse into one.
        Set<String> handles = new HashSet<String>();
        for (PortletDescriptor portlet : portlets)
        {
            handles.add(portlet.getPortletHandle());
        }
        AuthorizationServiceAdapter auth = AuthorizationServiceAdapter.Factory.getAdapter();
        for (Iterator<PageDescriptionDocument> it = pages.iterator(); it.hasNext();)
        {
            // Removal goes through the iterator, so the list must support it and is not disturbed
            // while it is being walked.
            if (!isOffered(request, auth, it.next().getPageDescription(), handles))
                it.remove();
        }
        for (Iterator<BookDescriptionDocument> it = books.iterator(); it.hasNext();)
        {
            if (!prune(request, auth, it.next().getBookDescription(), handles))
                it.remove();
        }
    }

    private static boolean isOffered(HttpServletRequest request, AuthorizationServiceAdapter auth,
                                     PageDescriptionType page, Set<String> handles)
    {
        if (!auth.filterPage(request, page.getPageHandle()))
            return false;
        // A page that lists no portlets passes as soon as the adapter allows it.
        for (String handle : page.getPortletHandleArray())
        {
            if (!handles.contains(handle))
                return false;
        }
        return true;
    }

    /** Removes what is not offered from the book; true when the book itself stays. */
    private static boolean prune(HttpServletRequest request, AuthorizationServiceAdapter auth,
                                 BookDescriptionType book, Set<String> handles)
    {
        if (!auth.filterBook(request, book.getBookHandle()))
            return false;
        PageDescriptionType[] pages = book.getPageArray();
        // Walking indexes from the end means removing index i shifts only entries already visited.
        // For example, with pages 0, 1 and 2, removing 2 and then 0 never skips page 1.
        for (int i = pages.length - 1; i >= 0; i--)
        {
            if (!isOffered(request, auth, pages[i], handles))
                book.removePage(i);
        }
        BookDescriptionType[] books = book.getBookArray();
        for (int i = books.length - 1; i >= 0; i--)
        {
            // A sub-book the adapter refuses is dropped whole, without its contents being
            // examined.
            if (!prune(request, auth, books[i], handles))
                book.removeBook(i);
        }
        // Evaluated after pruning, so a book whose pages and sub-books were all removed is itself
        // dropped by the caller.
        return !BookParser.isEmpty(book);
    }
}
