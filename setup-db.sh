#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages where it is missing, starts it, creates the role and the
# database and loads the schema. Running it again does no harm. Settings: DB_NAME, DB_USER, DB_PASSWORD.
set -euo pipefail
cd "$(dirname "$0")"
DB_NAME=${DB_NAME:-ifsconnect}
DB_USER=${DB_USER:-ifsconnect}
DB_PASSWORD=${DB_PASSWORD:-ifsconnect}

if ! command -v pg_ctlcluster >/dev/null || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql </dev/null
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
pg_ctlcluster "$version" main start 2>/dev/null || pg_ctlcluster "$version" main status >/dev/null

psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -qAt $*"; }
until psql_admin "-c 'select 1'" >/dev/null 2>&1; do sleep 1; done
[ "$(psql_admin "-c \"select 1 from pg_roles where rolname = '$DB_USER'\"")" = 1 ] \
    || psql_admin "-c \"create role $DB_USER login password '$DB_PASSWORD'\""
[ "$(psql_admin "-c \"select 1 from pg_database where datname = '$DB_NAME'\"")" = 1 ] \
    || psql_admin "-c \"create database $DB_NAME owner $DB_USER\""
PGPASSWORD=$DB_PASSWORD psql -h localhost -U "$DB_USER" -d "$DB_NAME" -v ON_ERROR_STOP=1 -q -f src/main/resources/schema.sql
echo "PostgreSQL $version: database $DB_NAME ready for $DB_USER"
