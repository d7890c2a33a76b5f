<p>Hello from the JSP portlet, session <%= session.getId() %></p>
