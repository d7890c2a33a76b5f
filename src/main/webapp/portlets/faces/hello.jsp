<%@ page contentType="text/html; charset=UTF-8"
         import="javax.faces.context.FacesContext, org.apache.beehive.netui.core.urls.*, com.bea.portlet.adapter.scopedcontent.ScopedContentStub" %>
<%-- A Faces view. An action (the link or the form) names the next view: this one with the name
     given, kept in the navigational state; a render shows it. --%>
<%
    String name = request.getParameter("name");
    if (request.getAttribute(ScopedContentStub.CAPTURE_ATTRIBUTE) != null)
    {
        request.getRequestDispatcher("hello.jsp?name=" + java.net.URLEncoder.encode(name == null ? "" : name, "UTF-8"))
               .forward(request, response);
        return;
    }
    FacesContext faces = FacesContext.getCurrentInstance();
    String view = faces.getApplication().getViewHandler().getActionURL(faces, "/portlets/faces/hello.jsp");
%>
<p>Hello <%= name == null ? "you" : name %> from Faces</p>
<p><a href="<%= URLRewriterService.rewriteURL(application, request, response, view + "?name=link", URLType.ACTION) %>">Say hello to the link</a></p>
<form method="post" action="<%= URLRewriterService.rewriteURL(application, request, response, view, URLType.ACTION) %>">
  <input name="<%= URLRewriterService.getScopedName(application, request, "name") %>"/> <input type="submit" value="Say hello"/>
</form>
