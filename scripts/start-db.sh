#!/usr/bin/env bash
# Starts a local PostgreSQL 15 for this project (installs Debian's server when missing) and makes
# sure the user and databases exist: the one of application.properties and the tests' one.
set -euo pipefail
DB=${DB_NAME:-licensing}
USER_NAME=${DB_USER:-licensing}
PASSWORD=${DB_PASSWORD:-licensing}

if [ ! -x /usr/lib/postgresql/15/bin/postgres ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-15 >/dev/null
fi
[ -d /etc/postgresql/15/main ] || runuser -u postgres -- pg_createcluster 15 main >/dev/null
runuser -u postgres -- pg_ctlcluster 15 main start 2>/dev/null || true
for _ in $(seq 1 30); do
  runuser -u postgres -- pg_isready -q && break
  sleep 1
done

psql_admin() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtAc "$1"; }
[ "$(psql_admin "SELECT 1 FROM pg_roles WHERE rolname = '$USER_NAME'")" = 1 ] ||
  psql_admin "CREATE ROLE $USER_NAME LOGIN PASSWORD '$PASSWORD'"
for db in "$DB" "${DB}_test"; do
  [ "$(psql_admin "SELECT 1 FROM pg_database WHERE datname = '$db'")" = 1 ] ||
    psql_admin "CREATE DATABASE $db OWNER $USER_NAME"
done
echo "PostgreSQL ready: databases $DB and ${DB}_test, user $USER_NAME"
