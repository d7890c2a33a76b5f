<%@ page contentType="text/html; charset=UTF-8" import="org.apache.beehive.netui.core.urls.*" %>
<%-- Help mode of the Struts portlet: a plain JSP. --%>
<p>Struts sample: help mode</p>
<p><a href="<%= URLRewriterService.rewriteURL(application, request, response, "help.jsp?_mode=wsrp:view", URLType.ACTION) %>">Back to view</a></p>
