#!/bin/sh
# Stand-in for the server product's bin/shutdown.bat: stops the product's PostgreSQL, logging to
# logs/wrapper.log as the server's wrapper does.
cd "$(dirname "$0")/.." || exit 1
echo "Stopping Module processors" >> logs/wrapper.log
if pgsql/bin/pg_ctl -D "$PWD/pgsql/data" -m fast -w stop >> logs/pgsql.log 2>&1; then
	echo "Wrapper Stopped" >> logs/wrapper.log
else
	echo "Shutdown failed" >> logs/wrapper.log
	exit 1
fi
