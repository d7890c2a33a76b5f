// Stand-in for the portal framework's parsed .book type (host code, not part of this project).
package com.bea.netuix.xbeans.netuix;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A {@code <book definitionLabel=".." title=".." description=".." offerRemote="..">} element with
 * {@code <meta>} children and {@code <page>} and {@code <book>} elements, directly or inside wrapper
 * elements (not inside those pages and books); one with a definitionLabel but no title refers to
 * the page or book published under that label, as do {@code <pageReference definitionLabel=".."/>}
 * and {@code <bookReference definitionLabel=".."/>} children.
 */
public class BookType extends NetuixType
{
    BookType(Element e)
    {
        super(e);
    }

    public String getDefinitionLabel() { return attr("definitionLabel"); }
    public String getTitle() { return attr("title"); }
    public String getDescription() { return attr("description"); }
    public boolean isSetOfferRemote() { return isSet("offerRemote"); }
    public boolean getOfferRemote() { return bool("offerRemote", false); }
    public MetaType[] getMetaArray() { return array(MetaType.class, "meta"); }
    public PageType[] getPageArray() { return find(PageType.class, "page"); }
    public BookType[] getBookArray() { return find(BookType.class, "book"); }
    /** Labels of {@code <pageReference definitionLabel=".."/>} children. */
    public String[] getPageReferenceArray() { return labels("pageReference"); }
    /** Labels of {@code <bookReference definitionLabel=".."/>} children. */
    public String[] getBookReferenceArray() { return labels("bookReference"); }

    private String[] labels(String name)
    {
        NetuixType[] refs = array(NetuixType.class, name);
        String[] result = new String[refs.length];
        for (int i = 0; i < result.length; i++)
            result[i] = refs[i].attr("definitionLabel");
        return result;
    }

    /** The page or book elements in this book's content, in document order. */
    @SuppressWarnings("unchecked")
    private <T> T[] find(Class<T> type, String name)
    {
        List<Element> found = new ArrayList<Element>();
        collect(element, name, found);
        T[] result = (T[]) Array.newInstance(type, found.size());
        for (int i = 0; i < result.length; i++)
            result[i] = type.cast(wrap(found.get(i)));
        return result;
    }

    private static void collect(Element parent, String name, List<Element> found)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element))
                continue;
            String local = n.getLocalName();
            if (name.equals(local))
                found.add((Element) n);
            else if (!"page".equals(local) && !"book".equals(local))
                collect((Element) n, name, found);
        }
    }
}
