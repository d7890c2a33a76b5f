<%@ page contentType="text/html; charset=UTF-8" import="org.apache.beehive.netui.core.urls.*" %>
<%-- Edit mode: as in view mode, an action's parameters come back as the navigational state. --%>
<% String greeting = request.getParameter("greeting"); %>
<p>Greeting: <%= greeting == null ? "Hello" : greeting %></p>
<p><a href="<%= URLRewriterService.rewriteURL(application, request, response, "edit.jsp?greeting=Hi", URLType.ACTION) %>">Greet with Hi</a></p>
<form method="post" action="<%= URLRewriterService.rewriteURL(application, request, response, "edit.jsp", URLType.ACTION) %>">
  <input name="greeting"/> <input type="submit" value="Set greeting"/>
</form>
