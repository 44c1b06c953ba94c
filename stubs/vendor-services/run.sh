#!/bin/bash
# Stand-in vendor services (README.md):  ./run.sh [port] [datadir] [--services file] [--relay host:port]
# Compiles the source into a temporary directory and runs it; what it receives goes to datadir.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
port="${1:-8090}"
data="${2:-$here/data}"
shift $(( $# > 2 ? 2 : $# ))
classes="$(mktemp -d)"
trap 'rm -rf "$classes"' EXIT
javac -d "$classes" "$here"/src/main/java/vendorservices/*.java
java -cp "$classes" vendorservices.VendorServices "$port" "$data" --services "$here/services.json" "$@"
