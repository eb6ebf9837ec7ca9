#!/bin/bash
# Installs Debian's MariaDB server if missing, starts it if it does not answer, and creates the test
# database and user of the MariaDB tests (com.syvilia.bridges.ea.core.mariadb-fragment). Safe to run again. Run as root.
# The tests read EA_MARIADB_SERVER, EA_MARIADB_DATABASE, EA_MARIADB_USER, EA_MARIADB_PASSWORD (defaults below).
set -euo pipefail
export PATH="$PATH:/usr/sbin:/sbin"
DATABASE=${EA_MARIADB_DATABASE:-ea_test}
DBUSER=${EA_MARIADB_USER:-ea_test}
PASSWORD=${EA_MARIADB_PASSWORD:-ea_test}
if ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
  for _ in $(seq 60); do
    mariadb-admin ping --silent >/dev/null 2>&1 && break
    sleep 1
  done
fi
mariadb-admin ping --silent >/dev/null || { echo "MariaDB does not answer" >&2; exit 1; }
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$DATABASE\`;
CREATE USER IF NOT EXISTS '$DBUSER'@'localhost' IDENTIFIED BY '$PASSWORD';
ALTER USER '$DBUSER'@'localhost' IDENTIFIED BY '$PASSWORD';
GRANT ALL PRIVILEGES ON \`$DATABASE\`.* TO '$DBUSER'@'localhost';
SQL
echo "MariaDB: database $DATABASE, user $DBUSER on localhost:3306"
