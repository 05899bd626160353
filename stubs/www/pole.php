<!-- Stand-in for the ObvoRia web server's pole display page, served as it is. -->
<!DOCTYPE html>
<html>
<head><title>Pole display</title></head>
<body>
<h1>Welcome</h1>
</body>
</html>
