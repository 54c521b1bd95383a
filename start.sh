#!/bin/bash
# The start: builds the app, starts the XMPP server (Debian's prosody, stubs/prosody) and runs the
# app under Robolectric from CMMPlayer and CMLaunchUI (AppStart, which starts the learning, SSO,
# update and push servers from stubs/), types USER and PASSWORD into the login screen, then acts
# on the app with each STEP (README) and prints what each screen shows; the screenshot of the last
# one goes to target/start-screen.png. Exits non-zero when a step finds nothing to act on.
set -euo pipefail
cd "$(dirname "$0")"
[ $# -ge 2 ] || { echo "usage: bash start.sh USER PASSWORD [STEP...]" >&2; exit 2; }
accounts=$(grep -oE '"name": "[^"]+", "password": "[^"]+"' stubs/servers/stubs/learning/seed.json |
  sed -E 's/"name": "([^"]+)", "password": "([^"]+)"/\1:\2/')
mkdir -p target
printf '%s\n' "${@:3}" | sed '/^$/d' > target/start-steps.txt
xmpp_port=$(bash stubs/prosody/start.sh 0 target/prosody $accounts admin:admin | tail -n 1)
trap 'kill "$(cat target/prosody/prosody.pid)" 2>/dev/null || true' EXIT
mvn -B -q test -Dtest=AppStart -DtrimStackTrace=true -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.user="$1" -Dstart.password="$2" -Dxmpp.port="$xmpp_port"
