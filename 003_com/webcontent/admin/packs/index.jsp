<%@ include file="/webcontent/page.jspf" %><%@ page import="com.privavik.pulse.server.delivery.ws.pack.PackBuildResult" %><%
	PacksContext packs = new PacksContext();
	boolean built = packs.initialize(request, response);
	if (!packs.isAuthorized()) {
%><h1>Pack builds</h1><p><a href="/login/?destination=/admin/packs/">Sign in</a> as an administrator to see the pack builds.</p><%
	} else if (!built) {
%><h1>Pack builds</h1><p>No packs have been built.</p><%
	} else {
%><h1>Pack builds</h1>
<% for (PackBuildResult pack : packs.getPackBuilds()) { %>
<div class="item pack"><img src="<%= h(packs.getPackImagePath(pack)) %>" width="32" height="32" alt=""> <%= h(packs.getPackTitle(pack)) %>, built <%= h(packs.getPackBuiltAt(pack)) %>
<% for (String os : new String[] { "win32", "linux", "macosx" }) { if (packs.hasInstallerFor(pack, os)) { %>
<a href="<%= h(packs.getPackInstallerPath(pack, os)) %>"><%= h(os) %></a> (<%= AbstractContext.convertToMB(packs.getPackInstallerSize(pack, os)) %> MB)
<% } } %></div>
<% } } %>
</div></body></html>
