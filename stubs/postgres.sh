#!/usr/bin/env bash
# PostgreSQL from Debian's packages, for the JDBC catalog: installs it where it is missing, starts
# its cluster (127.0.0.1:5432) and makes the role iceberg (password iceberg) and its database
# iceberg. Run as root. Prints the JDBC URL, and nothing else, on stdout.
set -euo pipefail
if ! command -v pg_lsclusters >/dev/null; then
  apt-get update -qq >&2 && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
read -r version cluster port _ < <(pg_lsclusters -h | head -1)
pg_ctlcluster "$version" "$cluster" status >/dev/null || pg_ctlcluster "$version" "$cluster" start >&2
psql() { runuser -u postgres -- psql -p "$port" -tAc "$1"; }
[ -n "$(psql "SELECT 1 FROM pg_roles WHERE rolname = 'iceberg'")" ] || psql "CREATE ROLE iceberg LOGIN PASSWORD 'iceberg'" >/dev/null
[ -n "$(psql "SELECT 1 FROM pg_database WHERE datname = 'iceberg'")" ] || psql "CREATE DATABASE iceberg OWNER iceberg" >/dev/null
echo "jdbc:postgresql://127.0.0.1:$port/iceberg"
