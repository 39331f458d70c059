#!/usr/bin/env bash
# Starts the app in Robolectric, its host here: [START_LOGIN=... START_PASSWORD=...] [START_QUALIFIERS=...] bash start.sh [sfrtv://URI]
# Prints the visible screen's texts and writes its picture to target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test -Dtest=host.Start -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
    -Dsurefire.useFile=false "-Dstart.uri=${1:-}" \
    "-Dstart.login=${START_LOGIN:-}" "-Dstart.password=${START_PASSWORD:-}" \
    "-Dstart.qualifiers=${START_QUALIFIERS:-}"
