#!/usr/bin/env bash
# The README's run command: builds, then starts the app under Robolectric with its stand-ins (stubs/Session.kt).
# The user's phrases come one a line on standard input; what MainActivity's screen shows is printed.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath </dev/null >&2
exec java @target/test-classes/host.args -cp "target/test-classes:target/classes:$(cat target/classpath)" org.dalvavik.stubs.SessionKt
