#!/usr/bin/env bash
# The start: runs the portal stand-in (stubs/portal.py) on a free loopback port and shows one
# activity against it in Robolectric, printing its texts and writing target/<Activity>.png.
# Usage: bash start.sh Activity [extra=value ...]
set -euo pipefail
cd "$(dirname "$0")"
coproc PORTAL { exec python3 -u stubs/portal.py; }
trap 'kill $PORTAL_PID' EXIT
read -r base <&"${PORTAL[0]}"
activity=$1
shift
mvn -q test -Dtest=Start -Dsactin.base_url="$base" -Dsactin.storage_url="$base/files" \
    -Dstart.activity="$activity" -Dstart.extras="$*"
