#!/bin/bash
# Stand-in NAS music server (README.md):  ./run.sh [port] [musicdir] [more options of nasserver.NasServer]
# Compiles the sources into a temporary directory and runs the server; the sample music folder is
# written first if the music folder does not exist.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
port="${1:-8080}"
music="${2:-$here/music}"
shift $(( $# > 2 ? 2 : $# ))
classes="$(mktemp -d)"
trap 'rm -rf "$classes"' EXIT
javac -d "$classes" "$here"/src/main/java/nasserver/*.java
if [ ! -d "$music" ]; then
  java -Djava.awt.headless=true -cp "$classes" nasserver.SampleMusic "$music"
fi
java -Djava.awt.headless=true -cp "$classes" nasserver.NasServer "$port" "$music" --settings "$here/settings.json" "$@"
