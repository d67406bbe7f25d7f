<cfapplication name="example" sessionmanagement="yes" clientmanagement="yes">
