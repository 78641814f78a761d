#!/usr/bin/env bash
# Stand-in for the ITSM and EMS database servers: starts a local PostgreSQL on 127.0.0.1:5433
# (installing Debian's postgresql when it is missing), creates both databases with the users and
# passwords that configuration.yml holds encrypted, and loads stubs/itsm.sql and stubs/ems.sql.
# Safe to run twice: what exists already is kept.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=5433
initdb_path() { ls /usr/lib/postgresql/*/bin/initdb 2>/dev/null | sort -V | tail -1; }
if [ -z "$(initdb_path)" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
BIN=$(dirname "$(initdb_path)")

# The server refuses to run as root, so root runs it as the postgres user.
DATA="$PWD/.pgdata"
AS=()
if [ "$(id -u)" = 0 ]; then
    AS=(runuser -u postgres --)
    mkdir -p "$DATA" && chown postgres "$DATA" && chmod 700 "$DATA"
    # Where postgres cannot reach the checkout, the data folder goes to /tmp.
    if ! "${AS[@]}" test -w "$DATA"; then
        DATA=/tmp/backend-pgdata
        mkdir -p "$DATA" && chown postgres "$DATA" && chmod 700 "$DATA"
    fi
fi
[ -f "$DATA/PG_VERSION" ] || "${AS[@]}" "$BIN/initdb" -D "$DATA" -U postgres \
    --auth-local=trust --auth-host=scram-sha-256 >/dev/null
"${AS[@]}" "$BIN/pg_ctl" -D "$DATA" status >/dev/null 2>&1 || "${AS[@]}" "$BIN/pg_ctl" -D "$DATA" \
    -l "$DATA/server.log" -w -o "-p $PORT -c listen_addresses=127.0.0.1 -k /tmp" start >/dev/null

psql() { PGOPTIONS="-c client_min_messages=warning" "$BIN/psql" -h /tmp -p "$PORT" -v ON_ERROR_STOP=1 -q "$@"; }
for db in itsm ems; do
    psql -U postgres -d postgres <<SQL
select 'create role ${db}_user login password ''${db}_pass''' where not exists (select from pg_roles where rolname = '${db}_user') \gexec
select 'create database $db owner ${db}_user' where not exists (select from pg_database where datname = '$db') \gexec
SQL
    psql -U "${db}_user" -d "$db" -f "stubs/$db.sql" >/dev/null
done
echo "PostgreSQL on 127.0.0.1:$PORT with databases itsm and ems"
