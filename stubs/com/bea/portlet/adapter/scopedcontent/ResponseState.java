// Stand-in for the portal framework's scoped-content action result (host code, not part of this project).
package com.bea.portlet.adapter.scopedcontent;

import java.util.List;
import java.util.Map;

/** What an action did: the page it forwarded to (or the redirect target), its module and headers. */
public class ResponseState
{
    private String currentContentUri;
    private boolean redirect;
    private String updatedModule;
    private Map<String, List<Object>> responseHeaders;
    private byte[] output;

    /** The context-relative page to show next, the redirect location, or null when the action named none. */
    public String getCurrentContentUri() { return currentContentUri; }
    public boolean isRedirect() { return redirect; }
    public String getUpdatedModule() { return updatedModule; }
    /** Header name to values (String, Integer, Date or Cookie) the action set. */
    public Map<String, List<Object>> getResponseHeaders() { return responseHeaders; }
    /** What the action wrote itself. */
    public byte[] getOutput() { return output; }

    void set(String contentUri, boolean redirect, String module, Map<String, List<Object>> headers, byte[] output)
    {
        this.currentContentUri = contentUri;
        this.redirect = redirect;
        this.updatedModule = module;
        this.responseHeaders = headers;
        this.output = output;
    }
}
