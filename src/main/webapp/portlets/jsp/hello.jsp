<p>Hello from the JSP sample portlet.</p>
