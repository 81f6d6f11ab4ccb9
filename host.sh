#!/usr/bin/env bash
# Starts the stand-in dedicated server or client with the mod: ./host.sh server|client [options]
# Build first with: mvn -B -ntp install -DskipTests
set -e
here="$(cd "$(dirname "$0")" && pwd)"
side="$1"; shift || true
case "$side" in
  server) main=host.ServerMain ;;
  client) main=host.ClientMain ;;
  *) echo "usage: ./host.sh server|client [options]" >&2; exit 2 ;;
esac
cp="$here/mod/target/tnnet.jar:$here/mod/target/lib/*"
[ -f "$here/example/target/tnnet-example.jar" ] && cp="$cp:$here/example/target/tnnet-example.jar"
exec java -javaagent:"$here/stubs/target/tnnet-stubs.jar=$side" -cp "$cp" "$main" "$@"
