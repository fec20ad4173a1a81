#!/usr/bin/env bash
# Builds image_handle with gcc for this machine into $1; $2 is the JDK's include folder.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
gcc -shared -fPIC -O2 -Wall -I"$2" -I"$2/linux" $(pkg-config --cflags librsvg-2.0 libpng) \
  -o "$1/libimage_handle.so" "$here/image_handle.c" $(pkg-config --libs librsvg-2.0 cairo libpng) -ljpeg -lpotrace -lm
