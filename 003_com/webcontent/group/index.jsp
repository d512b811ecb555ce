<%@ include file="/webcontent/page.jspf" %><%@ page import="com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription" %><%
	GroupContext group = new GroupContext();
	if (!group.initialize(request, response)) {
%><h1>Group not found</h1><p>There is no such group.</p><%
	} else if (!group.isAuthorizedForGroup()) {
%><h1><%= h(group.getGroup().getName()) %></h1>
<p><a href="/login/?destination=<%= h(request.getRequestURI()) %>">Sign in</a> to see this group.</p><%
	} else {
%><h1><%= h(group.getGroup().getName()) %></h1>
<p><%= h(group.getGroup().getDescription()) %></p>
<% if (!group.hasVisiblePackages()) { %><p>No packages of this group are available to you.</p><% } %>
<% for (AvailableInstallersDescription description : group.getInstallersDescriptions()) { %>
<div class="item package"><a href="<%= h(AbstractContext.getPackageURL(description)) %>"><%= h(description.getTitle()) %></a>
<%= h(description.getVersion()) %><div><%= h(description.getDescription()) %></div></div>
<% } } %>
</div></body></html>
