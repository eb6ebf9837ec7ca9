#!/bin/bash
# Resolution check of the assembled host (run assemble.sh first): every bundle in host/eclipse/plugins must resolve;
# prints each one that does not, with the reason, and exits 1 then.
HERE=$(cd "$(dirname "$0")" && pwd)
java -cp "$(ls "$HERE"/eclipse/plugins/org.eclipse.osgi_*.jar)" "$HERE/tools/Resolve.java" \
  "$HERE/eclipse/plugins" "$HERE/eclipse/resolve-storage"
