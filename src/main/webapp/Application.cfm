<cfapplication name="example" sessionmanagement="yes">
