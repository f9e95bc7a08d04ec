#!/usr/bin/env bash
# Builds the stand-in native libraries that BratetixMediaServer loads, for this machine (Arm or
# x86), into <target dir>/native: libBratetixMediaServer.so from stubs/native/bratetix.c, and the
# eight libraries it loads first as empty ones. Tests find them through java.library.path.
# Usage: bratetix-native.sh <project dir> <target dir>
set -euo pipefail
base=$1; out=$2/native
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$out/libBratetixMediaServer.so" "$base/stubs/native/bratetix.c"
for name in stlport_shared json microhttpd UniversalCharDetector crypto ssl curl StorageMgr; do
  gcc -shared -fPIC -x c /dev/null -o "$out/lib$name.so"
done
