#!/bin/sh
# Stand-in for the server product's bin/run.bat: starts the product's PostgreSQL on the port that
# conf/database_params.conf names and logs "Connect to:" in logs/wrapper.log. Only when
# conf/itom_wrapper.conf asks for data pre-population does it fill the database, then log that in
# logs/prepopulationlog_0.txt.
cd "$(dirname "$0")/.." || exit 1
url=$(sed -n 's/^url=//p' conf/database_params.conf)
port=$(echo "$url" | sed 's|.*:\([0-9]*\)/.*|\1|')
pgsql/bin/pg_ctl -D "$PWD/pgsql/data" -o "-p $port" -w start >> logs/pgsql.log 2>&1 || exit 1
echo "Connect to: $url" >> logs/wrapper.log
if grep -q -- "-DisDataPrePopulationStart=true" conf/itom_wrapper.conf; then
	# About a hundred MB of WAL: pg_wal holds several segment files afterwards
	PGPASSWORD=$(sed -n 's/^password=//p' conf/database_params.conf) psql -q -h localhost -p "$port" -d "${url##*/}" \
		-U "$(sed -n 's/^username=//p' conf/database_params.conf)" >> logs/pgsql.log 2>&1 \
		-c "CREATE TABLE PrePopulatedData AS SELECT g AS id, md5(g::text) AS txt FROM generate_series(1, 1000000) g" || exit 1
	echo "DYNAMIC TABLE CREATION COMPLETED" >> logs/prepopulationlog_0.txt
fi
