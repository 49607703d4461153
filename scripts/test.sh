#!/bin/bash
# Sets this machine up (scripts/setup.sh), then builds and runs the tests against MariaDB, strongSwan
# and the IPRS stand-in, which the tests start themselves.
. "$(dirname "$0")/setup.sh"
mvn -B test -Ddb.host="$DB_HOST" -Ddb.password="$DB_PASSWORD"
