#!/bin/bash
# Sets this machine up for telriria, as root: MariaDB and strongSwan from Debian's packages (installed
# when missing, then started), the database demo_db_local with its account and schema, and the photos
# folder. scripts/test.sh and scripts/start.sh source it; DB_HOST and DB_PASSWORD may be set beforehand.
set -e
cd "$(dirname "${BASH_SOURCE[0]}")/.."
DB_HOST="${DB_HOST:-127.0.0.1}"
DB_PASSWORD="${DB_PASSWORD:-telriria_local}"

missing=""
for package in mariadb-server strongswan-starter; do
    dpkg -s "$package" >/dev/null 2>&1 || missing="$missing $package"
done
if [ -n "$missing" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi
service mariadb status >/dev/null || service mariadb start
service ipsec status >/dev/null 2>&1 || service ipsec start

# DbConnection logs in as root over TCP from this machine, with the password that db.password names;
# this script keeps logging in through the socket. The password is quoted as an SQL string.
quoted="${DB_PASSWORD//\\/\\\\}"
quoted="${quoted//\'/\\\'}"
mariadb -u root <<SQL
CREATE DATABASE IF NOT EXISTS demo_db_local;
ALTER USER 'root'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('$quoted');
SQL
mariadb -u root demo_db_local < src/main/resources/schema.sql
mkdir -p /opt/lampp/htdocs/pidva/html/searches/photos/
