#!/usr/bin/env bash
# Starts the stand-in game server (stubs.server.Host, not the real server) with the built plugin jar in the
# mods/ of a server folder, and the catalogue stand-in (stubs/catalogue/) beside it on 127.0.0.1:443.
# Usage: stubs/server.sh [server folder] [--mods DIR] [--early-plugins DIR] [--accept-early-plugins] [--singleplayer]
# Without a folder it makes a fresh one. Build first with: mvn -B package -DskipTests
# (BUILD_ROOT names that build's folder if it was not <repo>/target; JAVA_OPTS adds JVM settings.)
set -euo pipefail
repo=$(cd "$(dirname "$0")/.." && pwd)
build=${BUILD_ROOT:-$repo/target}
jar=$(ls "$build"/plugin/zallara-*.jar 2>/dev/null | head -n 1 || true)
stubs=$(ls "$build"/stubs/stubs-*.jar 2>/dev/null | head -n 1 || true)
if [ -z "$jar" ] || [ -z "$stubs" ] || [ ! -d "$build/stubs/lib" ]; then
  echo "No build in $build: run 'mvn -B package -DskipTests' in $repo first." >&2
  exit 1
fi
if [ $# -gt 0 ] && [ "${1#--}" = "$1" ]; then server=$1; shift; else server=$(mktemp -d "${TMPDIR:-/tmp}/server.XXXXXX"); fi
mkdir -p "$server/mods"
cp "$jar" "$server/mods/"
echo "Server folder: $(cd "$server" && pwd)"
cd "$server"
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -Djdk.net.hosts.file="$repo/stubs/catalogue/hosts" \
  -Djavax.net.ssl.trustStore="$repo/stubs/catalogue/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
  ${JAVA_OPTS:-} -cp "$stubs:$build/stubs/lib/*" stubs.server.Host --catalogue "$repo/stubs/catalogue" "$@"
