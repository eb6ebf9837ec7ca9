#!/bin/bash
# Start the assembled IDE (host/eclipse; run assemble.sh first). When DISPLAY is unset it runs on Xvfb :99
# (started here if :99 is not up, and stopped again when the IDE exits).
# usage: run.sh [eclipse args...]   env: WS (workspace, default host/ws), CONF (configuration folder), JAVA, JAVA_OPTS
HERE=$(cd "$(dirname "$0")" && pwd)
export GDK_BACKEND=x11 NO_AT_BRIDGE=1
if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:99
  if ! xdpyinfo >/dev/null 2>&1; then
    Xvfb :99 -screen 0 1280x900x24 -nolisten tcp >"$HERE/xvfb.log" 2>&1 &
    XVFB=$!; trap 'kill $XVFB' EXIT
    for i in $(seq 50); do xdpyinfo >/dev/null 2>&1 && break; sleep 0.1; done
  fi
fi
"${JAVA:-java}" -Xmx1g ${JAVA_OPTS:-} -jar "$(ls "$HERE"/eclipse/plugins/org.eclipse.equinox.launcher_*.jar)" \
  -configuration "${CONF:-$HERE/eclipse/configuration}" -data "${WS:-$HERE/ws}" -consoleLog -nosplash -clean "$@"
