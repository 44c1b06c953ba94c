#!/bin/bash
# Builds the app and runs it under Robolectric from its launcher (README "Start").
#   ./start.sh [--fresh] [--data DIR] [script|-]
# Commands come from the script file, or stdin ("-", the default), one a line.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  echo "needs Debian's aapt and framework-res: apt-get install -y aapt android-framework-res" >&2
  exit 2
fi
mvn -B -q test-compile >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  com.zendavel.qmusic.driver.Start "$@"
