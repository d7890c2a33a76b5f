<%@ page contentType="text/html; charset=UTF-8" %>
<p><%= request.getAttribute("greeting") %></p>
<% if (request.getAttribute("upload") != null) { %><p>Uploaded <%= request.getAttribute("upload") %></p><% } %>
