#!/usr/bin/env bash
# The start: builds, then runs MainActivity in Robolectric, its Android host here, reading plug-in
# calls as JSON lines on standard input and printing what the app sends back to the web view.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" com.torlarel.app.Start
