<%@ page contentType="text/html; charset=UTF-8" import="org.apache.beehive.netui.core.urls.*" %>
<img src="<%= URLRewriterService.rewriteURL(application, request, response, request.getContextPath() + "/portlets/struts/hello.gif", URLType.RESOURCE) %>" alt="">
<p><a href="<%= URLRewriterService.rewriteURL(application, request, response, "hello.do?name=you", URLType.ACTION) %>">Say hello</a></p>
<form method="post" enctype="multipart/form-data"
      action="<%= URLRewriterService.rewriteURL(application, request, response, "hello.do", URLType.ACTION) %>">
  <input name="name"/> <input type="file" name="file"/> <input type="submit"/>
</form>
