<%@ include file="/webcontent/page.jspf" %><%
	String destination = request.getParameter("destination");
	if (destination == null || !destination.startsWith("/")) {
		destination = "/";
	}
%><h1>Sign in</h1>
<form id="login" method="post" action="/ws/user/portal/login" data-destination="<%= h(destination) %>">
<p><label>User <input name="user" id="user"></label></p>
<p><label>Password <input name="password" id="password" type="password"></label></p>
<p><button type="submit">Sign in</button></p>
</form>
<p class="message" id="message"></p>
<script>
document.getElementById('login').onsubmit = function (event) {
	event.preventDefault();
	var form = this;
	fetch(this.action, { method: 'POST', body: new URLSearchParams(new FormData(this)) })
		.then(function (answer) { return answer.text(); })
		.then(function (text) {
			if (text === 'success') {
				window.location = form.dataset.destination;
			} else {
				document.getElementById('message').textContent = text;
			}
		});
};
</script>
</div></body></html>
