#!/usr/bin/env bash
# Builds the native libraries that SampleUtils.loadNativeLibraries loads into the folder given as $1.
# Each folder under src/main/jni is one library: lib<folder>.so from its .c/.cpp files and its LIBS file.
set -eu
out=$1
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
for dir in "$here"/*/; do
  [ -d "$dir" ] || continue
  name=$(basename "$dir")
  srcs=$(ls "$dir"*.c "$dir"*.cpp 2>/dev/null || true)
  [ -n "$srcs" ] || continue
  libs=$(cat "$dir/LIBS" 2>/dev/null || true)
  g++ -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" $srcs -o "$out/lib$name.so" -Wl,--no-as-needed $libs
done
