#!/bin/bash
# Build with the unit tests, assemble the IDE host, check that every bundle resolves, run the workbench check under
# Xvfb. Exits non-zero if any of them fails; the last line is the workbench check's "N passed, N failed".
cd "$(dirname "$0")"
mvn -B install || exit 1
host/assemble.sh || exit 1
host/resolve.sh; RESOLVED=$?
host/check.sh; CHECKED=$?
[ $RESOLVED = 0 ] && [ $CHECKED = 0 ]
