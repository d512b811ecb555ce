<%@ include file="/webcontent/page.jspf" %><%@ page import="com.privavik.pulse.common.delivery.model.available.installers.*, com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotionArtifact, java.util.Date" %><%
	PackageSnapshotContext snapshot = new PackageSnapshotContext();
	if (!snapshot.initialize(request, response)) {
%><h1>Snapshot not found</h1><p>There is no such snapshot.</p><%
	} else if (!snapshot.isAuthorizedForSnapshot()) {
%><h1>Private snapshot</h1>
<p><a href="/login/?destination=<%= h(request.getRequestURI()) %>">Sign in</a> to install it.</p><%
	} else {
		AvailableInstallersDescription description = snapshot.getInstallersDescription();
		String version = request.getParameter("snapshot.version");
		String download = request.getParameter("package.to.download");
		if (download != null) {
%><p>Your download starts: <a href="/dl/snapshot/<%= h(snapshot.getSnapshotID()) %>/<%= h(version) %>/<%= h(download) %>"><%= h(download) %></a></p><%
		}
%><h1><%= h(description.getTitle()) %> snapshot <%= h(version) %></h1>
<% if (description.getSnapshot() != null) { %><p><%= h(description.getSnapshot().getLabel()) %>: <%= h(description.getSnapshot().getDescription()) %></p><% } %>
<h2>Installers</h2>
<% for (PackagePromotionArtifact installer : description.getInstallers()) { %>
<div class="item installer"><a href="/dl/snapshot/<%= h(snapshot.getSnapshotID()) %>/<%= h(version) %>/<%= h(installer.getFileName()) %>"><%= h(installer.getFileName()) %></a>
<%= h(installer.getOS()) %></div>
<% } %>
<h2>History</h2>
<% for (CommitDescriptor commit : snapshot.getHistory()) { %><div class="item">Promoted <%= h(new Date(commit.getCommittedOn())) %></div><% } %>
<% } %>
</div></body></html>
