#!/usr/bin/env bash
# Builds the app and runs its tests:  bash build.sh   (extra args go to mvn, default: test)
set -euo pipefail
cd "$(dirname "$0")"
command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] || {
  apt-get update -q && apt-get install -y -q aapt android-framework-res unzip; }
bash tools/prepare-aar-jars.sh
exec mvn -B "${@:-test}"
