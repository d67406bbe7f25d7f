<html>
<body>
<p>Application: #application.applicationname#</p>
<p>Session: #session.sessionid#</p>
<p>URL token: #session.urltoken#</p>
<p>CSRF token: #CSRFGenerateToken()#</p>
<p>Visits before this one: #client.hitcount#</p>
</body>
</html>
