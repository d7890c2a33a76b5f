/*
 * Builds a ServletRequestImpl through RequestFactory from a mocked wrapped request, markup params
 * holding a navigational state, and an interaction state. It then reads the merged parameters. Two
 * more tests construct ServletRequestImpl directly to check that a set content type is read back,
 * and that getReader works when the wrapped request gives no character encoding.
 */
package com.bea.wsrp.producer.container;

import static com.bea.wsrp.producer.container.Mocks.fn;
import static com.bea.wsrp.producer.container.Mocks.mock;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bea.wsrp.model.markup.IMarkupParams;
import com.bea.wsrp.model.markup.INavigationalContext;
import com.bea.wsrp.model.markup.IRuntimeContext;
import com.bea.wsrp.model.markup.state.IOpaqueState;
import com.bea.wsrp.producer.handlers.ServiceHandler;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** Request parameters come from the navigational state, then the interaction state, then the wrapped request. */
public class ServletRequestImplTest
{
    /** A state holding the names under the mode "wsrp:view", each valued prefix + name. */
    private static IOpaqueState state(String prefix, String... names)
    {
        // The iterator's first argument is the mode, and getParameter's second is the name. So
        // state("n", "p", "q") yields p = "np" and q = "nq" under wsrp:view and nothing in other
        // modes.
        return mock(IOpaqueState.class,
            "iterator", fn(a -> "wsrp:view".equals(a[0]) ? List.of(names).iterator() : Collections.emptyIterator()),
            "getParameter", fn(a -> List.of(prefix + a[1])));
    }

    @Test
    public void mergesStatesAndWrappedParameters() throws Exception
    {
        Map<String, String[]> wrapped = Map.of("p", new String[] {"w"}, "r", new String[] {"w"});
        HttpServletRequest orig = mock(HttpServletRequest.class, "getParameterMap", wrapped,
            "getParameterValues", fn(a -> wrapped.get(a[0])), "getHeaderNames", Collections.emptyEnumeration());
        INavigationalContext nav = mock(INavigationalContext.class, "getOpaqueValue", "x",
            "getDecodedOpaqueValue", state("n", "p", "q"));
        IMarkupParams params = mock(IMarkupParams.class, "getMode", "wsrp:view", "getLocales", List.of(Locale.ENGLISH),
            "getMarkupCharacterSets", List.of("UTF-8"), "getNavigationalContext", nav);
        // The interaction state holds p = "ip" and s = "is"; the wrapped request holds p and r,
        // both "w".
        ServletRequestImpl req = RequestFactory.createServletRequest(orig, mock(IRuntimeContext.class), params,
            state("i", "p", "s"), null, ServiceHandler.InvocationType.DEFAULT);

        // p is in all three sources: the interaction value replaces the navigational "np", and the
        // wrapped value follows it.
        assertArrayEquals(new String[] {"ip", "w"}, req.getParameterValues("p"));
        // A name found in only one source keeps that source's value.
        assertArrayEquals(new String[] {"nq"}, req.getParameterValues("q"));
        assertArrayEquals(new String[] {"is"}, req.getParameterValues("s"));
        assertArrayEquals(new String[] {"w"}, req.getParameterValues("r"));
    }

    @Test
    public void setContentTypeIsReadBack()
    {
        ServletRequestImpl req = new ServletRequestImpl(
            mock(HttpServletRequest.class, "getHeaderNames", Collections.emptyEnumeration()), false);
        // With an empty header map, the value read back can only come from setContentType.
        req.setHeaders(Map.of());
        req.setContentType("text/plain");
        assertEquals("text/plain", req.getContentType());
    }

    @Test
    public void readerWithoutEncodingOnTheWrappedRequest() throws Exception
    {
        // No methods are configured, so getCharacterEncoding returns null and getReader must still
        // decode "x".
        ServletRequestImpl req = new ServletRequestImpl(mock(HttpServletRequest.class), false);
        ByteArrayInputStream body = new ByteArrayInputStream("x".getBytes());
        req.setInputStream(new ServletInputStream()
        {
            public int read()
            {
                return body.read();
            }
        });
        assertEquals("x", req.getReader().readLine());
    }
}
