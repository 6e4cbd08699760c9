#!/usr/bin/env bash
# Android build step for plain Maven, run by exec-maven-plugin in generate-sources:
#   android-prep.sh <basedir> <build dir> <android package> <minSdk> <targetSdk> [committed R packages]
#
# Input: target/android/aars-main.txt and aars-test.txt, written in initialize by
# maven-dependency-plugin:build-classpath (the AAR files of the resolved tree, by scope).
#
# 1. Unpacks every AAR; puts the classes of its classes.jar (and libs/*.jar) into
#    target/classes (main AARs) or target/test-classes (test-only AARs), which every
#    compiler and Surefire already have on their class path. META-INF/*.kotlin_module files
#    are renamed per AAR and META-INF/services files appended, so that none overwrites another.
# 2. Runs Debian's aapt over src/main/res plus the res/ of every AAR, against
#    framework-res.apk, producing
#      target/generated-sources/r/**/R.java   for the app package and for the package of
#                                             every AAR that has resources (same ids)
#      target/android/resources.ap_           compiled resources + manifest, for Robolectric
#      target/android/AndroidManifest.xml     the manifest given to aapt and Robolectric
# Needs: aapt, android-framework-res, unzip (build-tools/install-build-deps.sh).
set -euo pipefail

BASEDIR=$1
BUILD=$2
PKG=$3
MIN_SDK=${4:-26}
TARGET_SDK=${5:-35}
COMMITTED_R=${6:-}  # space-separated packages whose R.java is committed source
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
OUT=$BUILD/android
GEN=$BUILD/generated-sources/r

command -v "$AAPT" >/dev/null || { echo "android-prep: '$AAPT' not found; run build-tools/install-build-deps.sh" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-prep: unzip not found; run build-tools/install-build-deps.sh" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing; run build-tools/install-build-deps.sh" >&2; exit 1; }

# Idempotent: first take out of target/classes and target/test-classes what the last run put there
# (so that classes of an AAR version no longer in the tree do not linger), then redo everything.
for s in main:classes test:test-classes; do
  if [ -d "$OUT/stage/${s%%:*}" ] && [ -d "$BUILD/${s#*:}" ]; then
    (cd "$OUT/stage/${s%%:*}" && find . -type f -print0) | (cd "$BUILD/${s#*:}" && xargs -0 -r rm -f)
  fi
done
rm -rf "$OUT/aar" "$OUT/stage" "$GEN"
mkdir -p "$OUT/aar" "$OUT/stage/main/META-INF/services" "$OUT/stage/test/META-INF/services" "$GEN"
: > "$OUT/aar-dirs.txt"

unzip_ok() { # unzip exits 11 when an -x pattern or a file list matched nothing
  local rc=0; unzip "$@" || rc=$?
  [ "$rc" -eq 0 ] || [ "$rc" -eq 1 ] || [ "$rc" -eq 11 ] || { echo "android-prep: unzip $* failed ($rc)" >&2; exit 1; }
}

unpack() { # $1 = list file from build-classpath, $2 = staging dir for the classes
  local list=$1 dest=$2 aar name dir jar f
  [ -s "$list" ] || return 0
  { tr ":" "\n" < "$list"; echo; } | while read -r aar; do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$OUT/aar/$name
    mkdir -p "$dir"
    unzip_ok -q -o "$aar" -d "$dir"
    echo "$dir" >> "$OUT/aar-dirs.txt"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip_ok -qq -o "$jar" -d "$dest" -x 'META-INF/*.kotlin_module' 'META-INF/services/*' 'META-INF/MANIFEST.MF' 2>/dev/null
      for f in $(unzip -Z1 "$jar" 2>/dev/null | grep -E '^META-INF/[^/]+\.kotlin_module$' || true); do
        unzip -p "$jar" "$f" > "$dest/META-INF/$name--${f#META-INF/}"
      done
      for f in $(unzip -Z1 "$jar" 2>/dev/null | grep -E '^META-INF/services/[^/]+$' || true); do
        { unzip -p "$jar" "$f"; echo; } >> "$dest/$f"
      done
    done
  done
}

unpack "$OUT/aars-main.txt" "$OUT/stage/main"
unpack "$OUT/aars-test.txt" "$OUT/stage/test"
mkdir -p "$BUILD/classes" "$BUILD/test-classes"
cp -a "$OUT/stage/main/." "$BUILD/classes/"
cp -a "$OUT/stage/test/." "$BUILD/test-classes/"

# ---- resources
# AGP-style manifests carry neither package nor <uses-sdk> (Gradle adds them when merging);
# aapt needs the package, and Robolectric reads targetSdkVersion from the manifest.
MANIFEST=$OUT/AndroidManifest.xml
cp "$BASEDIR/src/main/AndroidManifest.xml" "$MANIFEST"
PKG="$PKG" MIN="$MIN_SDK" TGT="$TARGET_SDK" perl -0777 -pi -e '
  s/<!--.*?-->//gs;
  s/\$\{applicationId\}/$ENV{PKG}/g;
  s/<manifest\b/<manifest package="$ENV{PKG}"/ unless /<manifest\b[^>]*\bpackage="/;
  s{(<manifest\b[^>]*>)}{$1\n    <uses-sdk android:minSdkVersion="$ENV{MIN}" android:targetSdkVersion="$ENV{TGT}" />} unless /<uses-sdk\b/;
' "$MANIFEST"

# Debian's aapt is aapt v1 and its framework-res.apk is API 29. Make the inputs digestible:
#  * <id name="x"/> (aapt2-only shorthand in AndroidX values) -> <item name="x" type="id"/>
#  * framework attributes newer than API 29 (android:lStar in androidx.core, dataExtractionRules
#    in a manifest, ...) are dropped, with a note: their R.styleable index fields will be missing.
rm -rf "$OUT/res-app"
[ -d "$BASEDIR/src/main/res" ] && cp -a "$BASEDIR/src/main/res" "$OUT/res-app"
"$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null | grep -o 'android:attr/[A-Za-z_]*' | sed 's|android:attr/||' \
  | sort -u > "$OUT/framework-attrs.txt"
find "$OUT/aar" "$OUT/res-app" "$MANIFEST" -name '*.xml' \( -path '*/res/*' -o -path '*/res-app/*' -o -name AndroidManifest.xml \) \
  -not -path '*/aar/*/AndroidManifest.xml' -print0 2>/dev/null \
  | FW_ATTRS="$OUT/framework-attrs.txt" xargs -0 -r perl -0777 -pi -e '
      BEGIN { local $/ = "\n"; open(F, $ENV{FW_ATTRS}) or die; while (<F>) { chomp; $k{$_} = 1 } close F }
      sub keep { my ($a, $text) = @_; return $text if $k{$a};
                 print STDERR "android-prep: dropped android:$a (not in framework-res) in $ARGV\n"; return "" }
      s{<id\s+name="([^"]+)"\s*(?:/>|>\s*</id>)}{<item name="$1" type="id"/>}g;
      s{(\s*<attr\s+name="android:(\w+)"\s*/>)}{keep($2, $1)}ge;
      s{(\s*<attr\s+name="android:(\w+)"[^>]*>.*?</attr>)}{keep($2, $1)}gse;
      s{(\s*<item\s+name="android:(\w+)"[^>]*/>)}{keep($2, $1)}ge;
      s{(\s*<item\s+name="android:(\w+)"[^>]*>.*?</item>)}{keep($2, $1)}gse;
      s{(\s+android:(\w+)="[^"]*")}{keep($2, $1)}ge;'

RES_ARGS=()
[ -d "$OUT/res-app" ] && RES_ARGS+=(-S "$OUT/res-app")
EXTRA=()
while read -r dir; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && RES_ARGS+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && [ "$p" != "$PKG" ] && EXTRA+=("$p")
  fi
done < "$OUT/aar-dirs.txt"
EXTRA_ARG=()
if [ ${#EXTRA[@]} -gt 0 ]; then
  EXTRA_ARG=(--extra-packages "$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd:)")
fi

ASSET_ARGS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSET_ARGS+=(-A "$BASEDIR/src/main/assets")

"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -J "$GEN" -F "$OUT/resources.ap_" "${EXTRA_ARG[@]}"

for p in $COMMITTED_R; do rm -f "$GEN/${p//.//}/R.java"; done

echo "android-prep: $(wc -l < "$OUT/aar-dirs.txt") AARs unpacked, R.java for $PKG + ${#EXTRA[@]} library packages"
