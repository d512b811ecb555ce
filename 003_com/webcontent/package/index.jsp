<%@ include file="/webcontent/page.jspf" %><%@ page import="com.privavik.pulse.common.delivery.model.available.installers.*, com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact, com.privavik.pulse.installer.model.delivery.BundledDeliveryPackageWorkspaceTask, java.util.Date" %><%
	PackageContext pkg = new PackageContext();
	if (!pkg.initialize(request, response)) {
%><h1>Package not found</h1><p>There is no such package.</p><%
	} else if (!pkg.isAuthorizedForPackage()) {
%><h1><%= h(pkg.getSafeTitle()) %></h1>
<p>This package is private: <a href="/login/?destination=<%= h(request.getRequestURI()) %>">sign in</a> to install it.</p><%
	} else {
		AvailableInstallersDescription description = pkg.getInstallersDescription();
		String download = request.getParameter("package.to.download");
		if (download != null) {
%><p>Your download starts: <a id="download" href="/dl/package/<%= h(pkg.getID()) %>/<%= h(download) %>"><%= h(download) %></a></p><%
		}
%><h1><%= h(description.getTitle()) %> <%= h(description.getVersion()) %></h1>
<p><%= h(description.getDescription()) %></p>
<h2>Installers</h2>
<% for (PackagePromotionArtifact installer : description.getInstallers()) { %>
<div class="item installer"><a href="/dl/package/<%= h(pkg.getID()) %>/<%= h(installer.getFileName()) %>"><%= h(installer.getFileName()) %></a>
<%= h(installer.getType()) %> <%= h(installer.getOS()) %> <%= AbstractContext.convertToMB(installer.getFileSize()) %> MB</div>
<% } %>
<p>Update site: <code><%= h(pkg.getUpdateSiteAddress()) %></code></p>
<% if (description.getWorkspaceTasks() != null && !description.getWorkspaceTasks().isEmpty()) { %><h2>Workspace tasks</h2>
<% for (BundledDeliveryPackageWorkspaceTask task : description.getWorkspaceTasks()) { %>
<div class="item"><%= h(pkg.getPrettyWorkspaceTaskType(task.getTaskType())) %> <%= h(task.getFilename()) %></div>
<% } } %>
<% if (pkg.getMarketplace() != null) { %><h2>Marketplace</h2>
<% for (MarketplaceSoftwareDescriptor software : pkg.getMarketplaceSoftware()) { %>
<div class="item"><%= h(software.getName()) %> <%= h(software.getVersion()) %> (<%= h(software.getType()) %>)</div>
<% } } %>
<h2>History</h2>
<% for (CommitDescriptor commit : pkg.getHistory()) { %><div class="item">Promoted <%= h(new Date(commit.getCommittedOn())) %></div><% } %>
<% } %>
</div></body></html>
