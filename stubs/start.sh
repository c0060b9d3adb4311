#!/usr/bin/env bash
# Starts the app: the backend stand-in (stubs/server.py), then Start.kt under Robolectric with the
# given keys (LEFT RIGHT UP DOWN CENTER BACK ...). Screenshots go to target/screens/NN.png.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8080}
python3 stubs/server.py "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
mvn -q -B -ntp test -Dtest=Start -Dapi="http://127.0.0.1:$PORT" -Dkeys="$*" 2>&1 | grep -v -E '^(WARNING|\[Robolectric\])' || true
