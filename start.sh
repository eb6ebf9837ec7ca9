#!/bin/bash
# Build, assemble the Eclipse IDE host with the project's bundles, check that every bundle resolves, start the IDE
# (under Xvfb :99 when DISPLAY is unset). Arguments go to Eclipse.
set -e
cd "$(dirname "$0")"
mvn -B -q install -DskipTests
host/assemble.sh
host/resolve.sh
exec host/run.sh "$@"
