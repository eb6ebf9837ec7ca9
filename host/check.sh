#!/bin/bash
# Workbench check (run assemble.sh first): builds the test bundle tests/com.syvilia.bridges.ea.workbench.check
# (javac + jar against host/eclipse/plugins), starts the IDE with it (under Xvfb when DISPLAY is unset), prints its
# result, whose last line is "N passed, N failed". Exit 0 only if every check passed and the IDE exited normally.
HERE=$(cd "$(dirname "$0")" && pwd); ROOT=$(dirname "$HERE")
B=$ROOT/tests/com.syvilia.bridges.ea.workbench.check; T=$HERE/test-plugins; OUT=$HERE/check-out
JAR=$T/com.syvilia.bridges.ea.workbench.check.jar
rm -rf "$T" "$OUT" "$HERE/ws-check"; mkdir -p "$T/classes" "$OUT"
# with core's and uml's test helpers that load models behind the license check (ExamplesRuntimeChecks)
H="$ROOT/com.syvilia.bridges.ea.core/src/test/java/com/syvilia/bridges/ea/core/internal/resource"
javac --release 17 -nowarn -d "$T/classes" -cp "$(ls "$HERE"/eclipse/plugins/*.jar | tr '\n' :)" $(find "$B/src" -name '*.java') \
  "$H/TestDatabases.java" "$H/ConnectedResourceHelper.java" "$ROOT/com.syvilia.bridges.ea.uml/src/test/java/com/syvilia/bridges/ea/uml/UMLTestRepositories.java" \
  && jar --create --file "$JAR" --manifest "$B/META-INF/MANIFEST.MF" -C "$T/classes" . -C "$B" plugin.xml \
  || { echo "0 passed, 1 failed"; exit 1; }
python3 "$HERE/gen-config.py" "$HERE/eclipse/test-configuration" "$JAR" >/dev/null
CONF=$HERE/eclipse/test-configuration WS=$HERE/ws-check JAVA_OPTS="-Dcom.syvilia.bridges.ea.workbench.check.out=$OUT" \
  timeout 300 "$HERE/run.sh" >"$OUT/eclipse.log" 2>&1
RC=$?
if [ ! -f "$OUT/result.txt" ]; then
  tail -40 "$OUT/eclipse.log"; echo "no result from the workbench check (IDE exit code $RC; log: $OUT/eclipse.log)"
  echo "0 passed, 1 failed"; exit 1
fi
[ $RC = 0 ] || echo "IDE exit code $RC (log: $OUT/eclipse.log)"
cat "$OUT/result.txt"
[ $RC = 0 ] && ! grep -q '^FAIL' "$OUT/result.txt"
