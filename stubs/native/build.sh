#!/usr/bin/env bash
# Builds the native libraries with gcc for this machine into $1.
set -euo pipefail
out=$1
here=$(cd "$(dirname "$0")" && pwd)

# Lasercore.initLasercore loads these by name for Build.SUPPORTED_ABIS[0], before lasercore.
abi=armeabi-v7a
for lib in Qt5Core_ Qt5AndroidExtras_ plugins_bearer_qandroidbearer_ plugins_styles_qandroidstyle_ Qt5Network_; do
  gcc -shared -fPIC -o "$out/lib$lib$abi.so" "$here/empty.c"
done
gcc -shared -fPIC -O2 -Wall -o "$out/liblasercore.so" "$here/lasercore.c" -lm -lpthread
