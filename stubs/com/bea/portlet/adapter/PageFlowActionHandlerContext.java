// Stand-in for the portal framework's page-flow action context (host code, not part of this project).
package com.bea.portlet.adapter;

import com.bea.portlet.adapter.scopedcontent.ScopedContentStub;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** What a {@link PageFlowActionHandler} runs in, and where it reports the action's outcome. */
public interface PageFlowActionHandlerContext
{
    HttpServletRequest getHttpRequest();

    HttpServletResponse getHttpResponse();

    String getPortletId();

    ArrayList getListenTo();

    void setPerformedAction(boolean performedAction);

    /** The page flow's URI; actions run in its directory. */
    String getContentUri();

    void setCurrentContentUri(String uri);

    String getCurrentContentUri();

    /** Told the page the action forwarded to. */
    void setInProgressUri(String uri);

    /** Given the headers the action set (name to list of String, Integer, Date or Cookie). */
    void transferHeaders(Map headers);

    /** Told the action's redirect location. */
    void handleRedirect(String uri);

    ScopedContentStub getScopedContentStub();
}
