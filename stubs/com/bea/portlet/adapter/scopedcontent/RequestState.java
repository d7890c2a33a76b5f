// Stand-in for the portal framework's scoped-content request settings (host code, not part of this project).
package com.bea.portlet.adapter.scopedcontent;

import java.util.List;

/**
 * What scoped content is asked to do: run an action (a name relative to the module, or a
 * context-relative path) or show its current content, within a scope.
 */
public class RequestState
{
    private String action;
    private String currentContentUri;
    private String uri;
    private String refreshAction;
    private String scopeKey;
    private String module;
    private String persistedStateScopeKeyOverride;
    private List<?> listenTo;
    private Object forwardedForm;

    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    /** The page last shown, context-relative; null to run the action. */
    public String getCurrentContentUri() { return currentContentUri; }
    public void setCurrentContentUri(String uri) { this.currentContentUri = uri; }
    /** The content's own URI, e.g. the page flow controller's path. */
    public String getUri() { return uri; }
    public void setUri(String uri) { this.uri = uri; }
    /** An action run before each render, or null. */
    public String getRefreshAction() { return refreshAction; }
    public void setRefreshAction(String refreshAction) { this.refreshAction = refreshAction; }
    public String getScopeKey() { return scopeKey; }
    public void setScopeKey(String scopeKey) { this.scopeKey = scopeKey; }
    /** The module (a context-relative directory) actions are relative to; null to use the URI's. */
    public String getModule() { return module; }
    public void setModule(String module) { this.module = module; }
    public String getPersistedStateScopeKeyOverride() { return persistedStateScopeKeyOverride; }
    public void setPersistedStateScopeKeyOverride(String key) { this.persistedStateScopeKeyOverride = key; }
    /** The portlets whose events this one listens to. */
    public List<?> getListenTo() { return listenTo; }
    public void setListenTo(List<?> listenTo) { this.listenTo = listenTo; }
    /** A form handed to the action or page, set as request attribute {@link ScopedContentStub#FORM_ATTRIBUTE}. */
    public Object getForwardedForm() { return forwardedForm; }
    public void setForwardedForm(Object form) { this.forwardedForm = form; }

    /** The key under which request attributes of this scope are kept between requests. */
    String getPersistenceKey()
    {
        return persistedStateScopeKeyOverride != null ? persistedStateScopeKeyOverride : scopeKey;
    }
}
