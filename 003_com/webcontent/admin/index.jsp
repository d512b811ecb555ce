<%@ include file="/webcontent/page.jspf" %><%@ page import="com.privavik.pulse.server.delivery.ws.admin.AuthenticationService, com.privavik.pulse.server.delivery.ws.license.LicenseUsage, java.util.Date" %><%
	if (AuthenticationService.getInstance().isWebAdminAuthorizedOrRedirect(request, response)) {
		AdminContext admin = new AdminContext();
		admin.initialize(request, response);
		String console = request.getParameter("console.to.download");
		if (console != null) {
%><p>Your download starts: <a href="/dl/admin/console/<%= h(console) %>"><%= h(console) %></a></p><%
		}
%><h1>Administration</h1>
<p><a href="/admin/packs/">Pack builds</a></p>
<h2>Licenses</h2>
<% for (LicenseUsage usage : admin.getLicensesUsage()) { %>
<div class="item license"><%= h(usage.getTitle()) %> (<%= h(usage.getLicenseGroup()) %>): <%= usage.getUsage() %> of <%= usage.getSeatsCount() %> seats,
expires <%= h(new Date(usage.getLastExpirationDate())) %></div>
<% } } %>
</div></body></html>
