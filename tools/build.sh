#!/bin/bash
# The one test command: AAR jars into the local repo (idempotent, ~1 s when done), then Maven.
#   tools/build.sh            -> mvn -q test
#   tools/build.sh -Dtest=X   -> mvn -q test -Dtest=X
set -euo pipefail
cd "$(dirname "$0")/.."
python3 tools/aar-prep.py
exec mvn -q test "$@"
