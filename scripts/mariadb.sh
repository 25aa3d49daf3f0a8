#!/usr/bin/env bash
# Installs (if missing) and starts MariaDB on 127.0.0.1:3306, then creates the test database and user.
set -euo pipefail
# the database, user and password of the test settings, src/test/resources/gp-config.json
DB=gp_test
USER=gp
PASS=gp_pass

if [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb-admin --silent ping >/dev/null 2>&1; then
  install -d -m 0755 -o mysql -g root /run/mysqld
  /usr/sbin/mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadb.log 2>&1 </dev/null &
  for _ in $(seq 1 60); do
    mariadb-admin --silent ping >/dev/null 2>&1 && break
    sleep 1
  done
  mariadb-admin --silent ping >/dev/null 2>&1 || { echo "MariaDB did not start" >&2; cat /tmp/mariadb.log >&2; exit 1; }
fi

mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB\`;
CREATE USER IF NOT EXISTS '$USER'@'localhost' IDENTIFIED BY '$PASS';
CREATE USER IF NOT EXISTS '$USER'@'127.0.0.1' IDENTIFIED BY '$PASS';
ALTER USER '$USER'@'localhost' IDENTIFIED BY '$PASS';
ALTER USER '$USER'@'127.0.0.1' IDENTIFIED BY '$PASS';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$USER'@'localhost';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$USER'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB ready: database $DB, user $USER on 127.0.0.1:3306"
