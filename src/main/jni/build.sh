#!/usr/bin/env bash
# Builds the native libraries that SampleUtils.loadNativeLibraries loads into the folder given as $1.
# Each folder under src/main/jni is one library: lib<folder>.so from its .c/.cpp files and its LIBS file.
# .c files are compiled as C, .cpp files as C++; -ffp-contract=off keeps float sums rounded like Java's.
set -eu
out=$1
here=$(cd "$(dirname "$0")" && pwd)
flags="-fPIC -O2 -ffp-contract=off -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
mkdir -p "$out"
objdir=$(mktemp -d)
trap 'rm -rf "$objdir"' EXIT
for dir in "$here"/*/; do
  [ -d "$dir" ] || continue
  name=$(basename "$dir")
  objs=()
  linker=gcc
  for src in "$dir"*.c "$dir"*.cpp; do
    [ -f "$src" ] || continue
    obj="$objdir/$name-$(basename "$src").o"
    case "$src" in
      *.c) gcc -c $flags "$src" -o "$obj" ;;
      *) g++ -c $flags "$src" -o "$obj"; linker=g++ ;;
    esac
    objs+=("$obj")
  done
  [ ${#objs[@]} -gt 0 ] || continue
  libs=$(cat "$dir/LIBS" 2>/dev/null || true)
  $linker -shared "${objs[@]}" -o "$out/lib$name.so" -Wl,--no-as-needed $libs
done
