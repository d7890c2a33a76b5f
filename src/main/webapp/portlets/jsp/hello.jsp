<%@ page contentType="text/html; charset=UTF-8" import="org.apache.beehive.netui.core.urls.*" %>
<%-- View mode: an action's parameters come back as the navigational state, so a render sees them. --%>
<% String name = request.getParameter("name"); %>
<p>Hello <%= name == null ? "you" : name %></p>
<p>User: <%= request.getRemoteUser() %></p>
<p><a href="<%= URLRewriterService.rewriteURL(application, request, response, "hello.jsp?name=link", URLType.ACTION) %>">Say hello to the link</a></p>
<form method="post" action="<%= URLRewriterService.rewriteURL(application, request, response, "hello.jsp", URLType.ACTION) %>">
  <input name="name"/> <input type="submit" value="Say hello"/>
</form>
