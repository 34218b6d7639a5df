#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied the AARs to target/aar/{main,test}/<artifactId>.aar.
#  1. unzips each AAR, and its classes.jar (and libs/*.jar) into target/classes (main AARs)
#     or target/test-classes (test-only AARs, e.g. androidx.test:monitor from Robolectric);
#  2. runs Debian's aapt (v1) on src/main/res + every AAR's res/, producing
#     target/generated-sources/r/**/R.java (app R + one R per AAR package) and target/resources.ap_.
# Usage: android-res.sh <basedir> <builddir>
set -euo pipefail
BASE=$1
OUT=$2
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

if ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK" ]; then
  echo "android-res.sh: need $AAPT and $FRAMEWORK: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

extract() { # <zip> <dest dir>: unzip everything but META-INF into dest
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then
    local ex=()
    if unzip -Z1 "$1" | grep '^META-INF/' >/dev/null; then ex=(-x 'META-INF/*'); fi
    unzip -qo "$1" "${ex[@]}" -d "$2"
  else
    (cd "$2" && jar xf "$1" && rm -rf META-INF)
  fi
}

res_args=()
packages=()
for kind in main test; do
  [ "$kind" = main ] && dest="$OUT/classes" || dest="$OUT/test-classes"
  for aar in "$OUT/aar/$kind"/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"
    extract "$aar" "$dir"
    [ -f "$dir/classes.jar" ] && extract "$dir/classes.jar" "$dest"
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$dest"; done
    [ "$kind" = main ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    # A library whose R.txt is non-empty reads its own <package>.R at run time: have aapt generate it.
    if [ -s "$dir/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done

gen="$OUT/generated-sources/r"
rm -rf "$gen"
mkdir -p "$gen"
extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

# The first -S wins on conflicts, so the app's res comes first; --auto-add-overlay lets
# library-only resources in.
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  -J "$gen" \
  -F "$OUT/resources.ap_" \
  "${extra[@]}"
echo "android-res.sh: R.java for ${packages[*]:-} + app; resources in $OUT/resources.ap_"
