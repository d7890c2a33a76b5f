/*
 * Follows how getServiceDescription's pages and books track .page and .book files written under
 * pages/test of the running web-app copy. Changes are picked up by a poller, so serviceDescription
 * repeats the request every 200 ms for up to ten seconds until a predicate holds. If it never
 * holds, the test fails with the last body. The three-argument page builds a file's content, the
 * two-argument page and book build expected reply fragments, and count tallies literal
 * occurrences. removeFiles deletes every test file after each test.
 */
package com.bea.wsrp.producer;

import static com.bea.wsrp.producer.ProducerServer.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** Pages and books offered in getServiceDescription, as the web app's .page and .book files change. */
public class PagesAndBooksTest
{
    @After
    public void removeFiles() throws Exception
    {
        for (String f : new String[]{"extra.page", "dup.page", "off.page", "a.book", "b.book", "c.book"})
            Files.deleteIfExists(WEBAPP.resolve("pages/test/" + f));
    }

    @Test
    public void samplesAreOfferedAndPageFilesAreFollowed() throws Exception
    {
        // The predicate s -> true accepts the first reply.
        String sd = serviceDescription(s -> true);
        assertTrue(sd, sd.contains("<pageDescription xmlns=\"urn:bea:wsrp:ext:v1:types\">" + page("samplePage", "Sample page")
                                   + "<portletHandle>struts</portletHandle>"));
        assertTrue(sd, sd.contains(book("sampleBook", "Sample book")));
        // A book lists its pages in <page> elements; the sample book holds the sample page.
        assertTrue(sd, sd.contains("<page>" + page("samplePage", "Sample page")));

        write("pages/test/extra.page", page("extra", "Extra one", ""));
        serviceDescription(s -> s.contains(page("extra", "Extra one")));

        write("pages/test/dup.page", page("extra", "Duplicate", ""));
        write("pages/test/off.page", page("off", "Off", "offerRemote=\"false\""));
        // Rewriting extra.page with a new title. write moves its modification time forward, so the
        // new title can be waited for.
        write("pages/test/extra.page", page("extra", "Extra two", ""));
        sd = serviceDescription(s -> s.contains(page("extra", "Extra two")));
        // Exactly one extra handle is offered, even though dup.page reuses that label. off.page,
        // with offerRemote="false", is left out.
        assertEquals(sd, 1, count(sd, "<pageHandle>extra</pageHandle>"));
        assertFalse(sd, sd.contains("<pageHandle>off</pageHandle>"));

        Files.delete(WEBAPP.resolve("pages/test/extra.page"));
        serviceDescription(s -> !s.contains("<pageHandle>extra</pageHandle>"));
    }

    @Test
    public void nestedBooksResolveAndACycleIsNotOffered() throws Exception
    {
        // c holds b twice (by reference and inside an inline book): no cycle; b holds a page by reference
        write("pages/test/b.book", "<root><book definitionLabel=\"b\" title=\"B\"><pageReference definitionLabel=\"samplePage\"/></book></root>");
        write("pages/test/c.book", "<root><book definitionLabel=\"c\" title=\"C\"><bookReference definitionLabel=\"b\"/><content>"
                                   + "<book definitionLabel=\"inner\" title=\"Inner\"><book definitionLabel=\"b\"/></book></content></book></root>");
        String sd = serviceDescription(s -> s.contains(book("c", "C")));
        // b expanded: its handle and title, then the sample page it references.
        String b = "<book>" + book("b", "B") + "<page>" + page("samplePage", "Sample page");
        assertTrue(sd, sd.contains(book("c", "C") + "<book>" + book("inner", "Inner") + b));
        // b appears twice, once through bookReference and once inside inner, so repeated use is
        // not taken for a cycle.
        assertEquals(sd, 2, count(sd, b));

        // a -> b -> a: neither is offered, nor c that holds b
        write("pages/test/a.book", "<root><book definitionLabel=\"a\" title=\"A\"><bookReference definitionLabel=\"b\"/></book></root>");
        write("pages/test/b.book", "<root><book definitionLabel=\"b\" title=\"B\"><bookReference definitionLabel=\"a\"/></book></root>");
        // Waits until c disappears. a and b refer to each other, so neither is offered, while the
        // unrelated sampleBook stays.
        sd = serviceDescription(s -> !s.contains("<bookHandle>c</bookHandle>"));
        assertFalse(sd, sd.contains("<bookHandle>a</bookHandle>") || sd.contains("<bookHandle>b</bookHandle>"));
        assertTrue(sd, sd.contains(book("sampleBook", "Sample book")));
    }

    private static String page(String label, String title, String attrs)
    {
        return "<root><page definitionLabel=\"" + label + "\" title=\"" + title + "\" " + attrs
               + "><portletInstance portletUri=\"/portlets/jsp/jsp.portlet\"/></page></root>";
    }

    private static String page(String handle, String title)
    {
        return "<pageHandle>" + handle + "</pageHandle><title lang=\"en\"><value>" + title + "</value></title>";
    }

    private static String book(String handle, String title)
    {
        return "<bookHandle>" + handle + "</bookHandle><title lang=\"en\"><value>" + title + "</value></title>";
    }

    private static int count(String s, String part)
    {
        // Pattern.quote makes the part literal, and successive finds do not overlap.
        Matcher m = Pattern.compile(Pattern.quote(part)).matcher(s);
        int n = 0;
        while (m.find())
            n++;
        return n;
    }

    /** getServiceDescription's reply once it passes the check, within the poller's next few runs. */
    private static String serviceDescription(Predicate<String> check) throws Exception
    {
        String body = null;
        // Thread.sleep is the loop's update step, so it runs only after a failed check.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200))
        {
            body = soap("<v1:getServiceDescription/>").body;
            if (check.test(body))
                return body;
        }
        // fail throws, so the return below is never reached.
        fail(body);
        return null;
    }
}
