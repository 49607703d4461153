#!/bin/bash
# Sets this machine up (scripts/setup.sh), starts the IPRS stand-in from stubs/ on loopback, and runs
# telriria.TestIprsURL against it, polling every second until stopped with Ctrl-C.
. "$(dirname "$0")/setup.sh"
IPRS_PORT="${IPRS_PORT:-9004}"
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/IprsStub.java "$IPRS_PORT" IPRS_USERNAME IPRS_PASSWORD &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
until (echo > "/dev/tcp/127.0.0.1/$IPRS_PORT") 2>/dev/null; do sleep 0.2; done
echo "IPRS stand-in process: $stub"
java -cp "target/classes:$(cat target/classpath.txt)" -Ddb.host="$DB_HOST" -Ddb.password="$DB_PASSWORD" \
    -Diprs.url="http://127.0.0.1:$IPRS_PORT/IPRSServerwcf?wsdl" telriria.TestIprsURL
