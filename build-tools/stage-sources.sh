#!/usr/bin/env bash
# Stages the main sources that compile so far for the compilers (exec-maven-plugin, generate-sources):
#   stage-sources.sh <basedir> <build dir>
# build-tools/main-sources.txt lists files and folders under src/main/java, one a line; each is
# linked into target/main-src, which kotlinc and javac take as their source root. The list only
# grows, until it is the whole of src/main/java.
set -euo pipefail
BASEDIR=$1
OUT=$2/main-src
rm -rf "$OUT"
mkdir -p "$OUT"
while read -r entry; do
  entry=${entry%%#*}; entry=${entry%"${entry##*[![:space:]]}"}
  [ -n "$entry" ] || continue
  src=$BASEDIR/src/main/java/$entry
  if [ -d "$src" ]; then
    mkdir -p "$OUT/$entry" && cp -rs "$src/." "$OUT/$entry/"
  elif [ -f "$src" ]; then
    mkdir -p "$OUT/$(dirname "$entry")" && ln -sf "$src" "$OUT/$entry"
  else
    echo "stage-sources: $entry is not under src/main/java" >&2; exit 1
  fi
done < "$BASEDIR/build-tools/main-sources.txt"
echo "stage-sources: $(find "$OUT" \( -type l -o -type f \) | wc -l) source files"
