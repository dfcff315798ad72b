#!/usr/bin/env bash
# Starts the ad server stand-in on loopback and Ninja Fighter (WRAPPER, through ninja-fighter.jad)
# in MicroEmulator's window; without a display it installs Xvfb and opens the window there.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q package -DskipTests dependency:copy-dependencies -DincludeArtifactIds=microemulator -DoutputDirectory=target/lib
java stubs/adserver/AdServer.java 8765 &
pids=$!
if [ -z "${DISPLAY:-}" ]; then
	command -v Xvfb >/dev/null || { apt-get update -q && apt-get install -y -q xvfb; }
	Xvfb :99 -screen 0 800x600x24 &
	pids="$pids $!"
	export DISPLAY=:99
	sleep 1
fi
trap 'kill $pids 2>/dev/null' EXIT
java -cp target/lib/microemulator-2.0.4.jar org.microemu.app.Main ninja-fighter.jad
