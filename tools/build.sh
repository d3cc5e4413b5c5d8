#!/bin/bash
# The one command that builds and tests RPM on a clean checkout:
#   installs what is missing (Debian's aapt + android-framework-res, Maven, a JDK), puts the AAR jars into the
#   local Maven repo (tools/aar-prep.py, ~1 s once done), then runs Maven.
#   tools/build.sh                      -> mvn -q test            (all tests)
#   tools/build.sh -Dtest=Launcher      -> starts the app under Robolectric and prints its screen
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v mvn >/dev/null || need+=(maven)
command -v javac >/dev/null || need+=(openjdk-17-jdk-headless)
command -v openssl >/dev/null || need+=(openssl)
if [ ${#need[@]} -gt 0 ]; then
  SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
  $SUDO apt-get update -q && DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q "${need[@]}"
fi
python3 tools/aar-prep.py
exec mvn -q test "$@"
