#!/bin/bash
# Builds the app and runs it under Robolectric from its launcher (README "Start").
#   ./start.sh [--fresh] [--data DIR] [script|-]
# Commands come from the script file, or stdin ("-", the default), one a line.
# BUILD_DIR (default target) is the Maven build folder.
set -euo pipefail
cd "$(dirname "$0")"
BUILD_DIR=$(realpath -m "${BUILD_DIR:-target}")
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  echo "needs Debian's aapt and framework-res: apt-get install -y aapt android-framework-res" >&2
  exit 2
fi
mvn -B -q -Dbuild.dir="$BUILD_DIR" test-compile </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "$BUILD_DIR/test-classes:$BUILD_DIR/classes:$(cat "$BUILD_DIR/test-classpath.txt")" \
  com.zendavel.qmusic.driver.Start "$@"
