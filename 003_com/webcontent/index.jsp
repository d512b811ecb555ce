<%@ include file="/webcontent/page.jspf" %><%@ page import="com.privavik.pulse.common.delivery.model.group.DeliveryGroup, com.privavik.pulse.common.delivery.model.available.installers.AvailableInstallersDescription" %><%
	HomeContext home = new HomeContext();
	boolean available = home.initialize(request, response);
%>
<h1>Software available to you</h1>
<% if (!available) { %>
<% if (home.isCleanInstall()) { %><p>This server has no packages yet: promote a package from the admin console.</p>
<% } else if (home.shouldPromptForLogin()) { %><p><a href="/login/?destination=/">Sign in</a> to see the packages available to you.</p>
<% } else { %><p>No packages are available to you.</p><% } %>
<% } else { %>
<% if (home.hasVisibleGroups()) { %><h2>Groups</h2>
<% for (DeliveryGroup group : home.getGroups()) { if (home.getPackagesCountFor(group.getId()) > 0) { %>
<div class="item group"><a href="/g/<%= h(group.getId()) %>/<%= h(AbstractContext.cleanTitle(group.getName())) %>/"><%= h(group.getName()) %></a>
(<%= home.getPackagesCountFor(group.getId()) %> packages) <div><%= h(group.getDescription()) %></div></div>
<% } } } %>
<h2>Packages</h2>
<% for (AvailableInstallersDescription description : home.getInstallersDescriptions()) { %>
<div class="item package"><a href="<%= h(AbstractContext.getPackageURL(description)) %>"><%= h(description.getTitle()) %></a>
<%= h(description.getVersion()) %><div><%= h(description.getDescription()) %></div></div>
<% } %>
<% } %>
</div></body></html>
