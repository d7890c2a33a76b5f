package com.bea.wsrp.producer.container;

import com.bea.p13n.util.debug.Debug;
import com.bea.wsrp.model.markup.IInteractionParams;
import com.bea.wsrp.model.markup.IMarkupParams;
import com.bea.wsrp.model.markup.INavigationalContext;
import com.bea.wsrp.model.markup.IRuntimeContext;
import com.bea.wsrp.model.markup.state.IOpaqueState;
import com.bea.wsrp.producer.handlers.ServiceHandler;
import com.bea.wsrp.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds ServletRequestImpl instances from WSRP markup and interaction data. Header names are
 * stored in lower case.
 */
public class RequestFactory {
    private static final Debug debug = Debug.getInstance(RequestFactory.class);
    public static final String FORM_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * Markup variant: markupParams may be null, which leaves empty parameters and the default
     * headers. The input stream is always empty.
     */
    public static ServletRequestImpl createServletRequest(HttpServletRequest origRequest, IRuntimeContext runtimeContext,
                                                          IMarkupParams markupParams, IOpaqueState interactionState,
                                                          INavigationalContext updatedNavContext,
                                                          ServiceHandler.InvocationType invocationType) throws IOException {
        // always make sure we capture the request verb
        ServletRequestImpl servletRequest = createServletRequest(origRequest, runtimeContext, markupParams, invocationType);

        // set all the parms to NONE
        servletRequest.setParameters(Collections.EMPTY_MAP);

        if (markupParams != null) {
            servletRequest.setSecure(markupParams.isSecureClientCommunication());
            servletRequest.setLocales(markupParams.getLocales());

            // add headers
            Map headers = parseHeaders(markupParams, FORM_ENCODED_CONTENT_TYPE, "-1");
            servletRequest.setHeaders(headers);

            // add state parms from the interaction state
            // and the updated (or else the original) navigational context
            Map parameters = parseParameters(null, interactionState,
                    updatedNavContext == null ? markupParams.getNavigationalContext() : updatedNavContext,
                    markupParams.getMode());
            servletRequest.setParameters(parameters);
        }
        // empty inputStream since no BL params come from markup
        // call
        servletRequest.setInputStream(EmptyInputStream.INSTANCE);

        return servletRequest;
    }

    /**
     * Interaction variant: markupParams must be non-null. It is dereferenced before any branch.
     */
    public static ServletRequestImpl createServletRequest(HttpServletRequest origRequest, IRuntimeContext runtimeContext,
                                                          IMarkupParams markupParams, IInteractionParams interactionParams,
                                                          Map<String, List<String>> headers, InputStream sourceInputStream,
                                                          ServiceHandler.InvocationType invocationType) throws IOException {
        // always make sure we capture the request verb
        ServletRequestImpl servletRequest = createServletRequest(origRequest, runtimeContext, markupParams, invocationType);

        servletRequest.setSecure(markupParams.isSecureClientCommunication());
        servletRequest.setLocales(markupParams.getLocales());

        String contentType = null;
        String contentLength = "-1";
        // a source stream is passed through with the given headers;
        // otherwise the input stream only carries data if there are upload contexts,
        // else the state and form parameters become request parameters

        if (sourceInputStream != null) {
            // With a source stream, the caller's headers are used exactly as given and no
            // parameters are parsed from state.
            servletRequest.setParameters(Collections.EMPTY_MAP);

            // pass the original character encoding to the multipart stream
            MultipartInputStream in = new MultipartInputStream(sourceInputStream, origRequest.getCharacterEncoding());
            servletRequest.setInputStream(in);
            servletRequest.setHeaders(headers);
        } else {
            // Uploads are encoded into a multipart stream, whose boundary content type and length
            // become the headers. Example: a computed length of 512 is sent as "512".
            if (interactionParams != null && !interactionParams.getUploadContexts().isEmpty()) {
                servletRequest.setParameters(Collections.EMPTY_MAP);

                // pass the character encoding of the original request to get it correctly parsed
                try {
                    MultipartInputStream in = new MultipartInputStream(interactionParams.getFormParameters(),
                            interactionParams.getUploadContexts(), origRequest.getCharacterEncoding());
                    contentType = in.getContentTypeBoundary();
                    contentLength = String.valueOf(in.getContentLength());

                    servletRequest.setInputStream(in);
                    servletRequest.setHeaders(parseHeaders(markupParams, contentType, contentLength));
                } catch (IOException e) {
                    // On failure the stored exception is kept for later reads. The headers remain
                    // the base defaults: form-encoded, "-1".
                    servletRequest.setInputStreamException(e);
                }
            } else {
                // no upload contexts: parameters come from the navigational context,
                // the decoded interaction state and the form parameters
                final Map parameters = parseParameters(interactionParams,
                        interactionParams == null ? null : interactionParams.getDecodedInteractionState(origRequest
                                .getCharacterEncoding()), markupParams.getNavigationalContext(), markupParams.getMode());
                servletRequest.setParameters(parameters);

                servletRequest.setInputStream(EmptyInputStream.INSTANCE);
                // The content type stays null when there are no parameters. The length stays "-1"
                // in this branch.
                if (!parameters.isEmpty()) {
                    contentType = FORM_ENCODED_CONTENT_TYPE;
                }
                servletRequest.setHeaders(parseHeaders(markupParams, contentType, contentLength));
            }//end if
        }//end if
        return servletRequest;
    }

    /**
     * Shared base for both variants: copies a non-empty session ID, maps the WSRP auth type, and
     * sets default headers.
     */
    private static ServletRequestImpl createServletRequest(HttpServletRequest origRequest, IRuntimeContext runtimeContext,
                                                           IMarkupParams markupParams, ServiceHandler.InvocationType invocationType) {
        ServletRequestImpl servletRequest = new ServletRequestImpl(origRequest,
                invocationType.equals(ServiceHandler.InvocationType.LOCAL));

        // copy sessionID
        if (runtimeContext.getSessionID() != null && runtimeContext.getSessionID().length() > 0) {
            // An empty session ID is treated the same as none.
            servletRequest.setRequestedSessionId(runtimeContext.getSessionID());
        }

        // map the WSRP user authentication to the servlet auth type
        String auth = runtimeContext.getUserAuthentication();
        final String none = "wsrp:none";
        // An auth value other than these three leaves the auth type as ServletRequestImpl sets it.
        if (none.equals(auth)) {
            // null represents public access
            servletRequest.setAuthType(null);
        } else {
            // password means form authentication
            final String password = "wsrp:password";
            if (password.equals(auth)) {
                servletRequest.setAuthType(HttpServletRequest.FORM_AUTH);
            } else {
                // certificate means client authentication
                final String certificate = "wsrp:certificate";
                if (certificate.equals(auth)) {
                    servletRequest.setAuthType(HttpServletRequest.CLIENT_CERT_AUTH);
                }
            }
        }

        // add parms
        // put empty
        servletRequest.setParameters(Collections.EMPTY_MAP);

        // always make sure we capture the request verb
        if (markupParams != null &&
                null != markupParams.getClientData() &&
                null != markupParams.getClientData().getRequestVerb()) {
            servletRequest.setRequestVerb(markupParams.getClientData().getRequestVerb());
        }

        // default content type and unknown length
        Map headers = parseHeaders(FORM_ENCODED_CONTENT_TYPE, "-1");
        servletRequest.setHeaders(headers);

        return servletRequest;
    }

    /**
     * Parses the supplied content type and length
     *
     * @param contentType   the content type
     * @param contentLength the content length
     * @return the map of headers
     */
    private static Map parseHeaders(String contentType, String contentLength) {
        // Keys are lower-cased, so lookups must use lower-case names.
        final Map<String, String> headers = new HashMap<String, String>(2);
        headers.put("Content-Type".toLowerCase(), contentType);
        headers.put("Content-Length".toLowerCase(), contentLength);
        return headers;
    }

    /**
     * Values are mixed: content type and length are strings, Accept-Language is a list.
     * markupParams.getLocales() must be non-null.
     */
    private static Map<String, Object> parseHeaders(IMarkupParams markupParams, String contentType, String contentLength) {
        final Map<String, Object> headers = new HashMap<String, Object>(5);
        headers.put("Content-Type".toLowerCase(), contentType);
        headers.put("Content-Length".toLowerCase(), contentLength);

        List<String> locales = new ArrayList<String>(markupParams.getLocales().size());
        for (Locale locale : markupParams.getLocales()) {
            locales.add(XmlUtils.localeToXmlString(locale));
        }
        headers.put("Accept-Language".toLowerCase(), locales);
        headers.put("Accept-Charset".toLowerCase(), markupParams.getMarkupCharacterSets());

        // add user agent
        if (null != markupParams.getClientData() && null != markupParams.getClientData().getUserAgent()) {
            headers.put("User-Agent".toLowerCase(), markupParams.getClientData().getUserAgent());
        }

        return headers;
    }

    /**
     * Parses the navigational state, the interaction state and the supplied form parameters into a Map
     *
     * @param interactionParams the interaction params whose form parameters are added, may be null
     * @return parsed parameters
     */
    private static Map<String, String[]> parseParameters(IInteractionParams interactionParams, IOpaqueState interactionState,
                                                         INavigationalContext navigationalContext, String mode)
            throws IOException {
        // Later sources overwrite earlier ones in this order: navigational state, then interaction
        // state, then form parameters. For example, nav "p"=["1"] and form "p"=["2"] gives ["2"].
        // Insertion order is kept.
        final Map<String, String[]> params = new LinkedHashMap<String, String[]>();

        // the navigational context won't have
        // the parms from the interaction state
        // so we need to explicitly load the navigational state under the mode
        // and if there is an interaction state we need
        // to load that too

        // load the params under the mode
        if (null != navigationalContext
                && null != navigationalContext
                .getOpaqueValue()) {
            if (debug.ON) debug.out("Interaction interactionState: " + navigationalContext.getOpaqueValue());
            parseState(navigationalContext.getDecodedOpaqueValue(), mode, params);
        }

        if (null != interactionState) {
            if (debug.ON) debug.out("Interaction interactionState: " + interactionState);
            parseState(interactionState, mode, params);
        }


        if (null != interactionParams) {
            // if there is params then we override with what was posted back
            // (this could be an empty map!)
            params.putAll(interactionParams.getFormParameters());
        }

        return params;
    }

    private static void parseState(IOpaqueState state, String mode, Map<String, String[]> params) {
        if (null == state) return;

        // Only parameters stored under the given mode are copied.
        final Iterator<String> iterator = state.iterator(mode);
        while (iterator.hasNext()) {
            String name = iterator.next();
            List<String> values = state.getParameter(mode, name);
            // A name already present is replaced with this source's values, not merged.
            params.put(name, values.toArray(new String[values.size()]));
        }
    }

}
