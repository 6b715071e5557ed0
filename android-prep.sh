#!/bin/bash
# android-prep.sh BASEDIR BUILDDIR [EXTRA_R_PACKAGES] [OVERLAY_RES] [MORE_RES]   (run by exec-maven-plugin in generate-sources)
#  EXTRA_R_PACKAGES: colon-separated packages that get an R class too although no AAR brings them
#  (e.g. the R of a library that is not served, whose resources the app now defines itself)
#  OVERLAY_RES: a res folder laid over the app's (the container variant's values); ignored when it is the app's own
#  MORE_RES: a res folder after the app's (the stand-in libraries' resources)
#  1. unzip every AAR that maven-dependency-plugin copied to BUILDDIR/aar-files/{main,test}/ into BUILDDIR/aar/NAME/
#  2. (the pom then puts each AAR's classes.jar on the class paths in place of the AAR)
#  3. aapt (Debian package aapt, framework-res.apk from android-framework-res) over the app's res/ and every AAR's res/:
#     R.java for the app package and, via --extra-packages, for every library package; BUILDDIR/resources.ap_ for Robolectric
set -euo pipefail
base=$1; out=$2; more=${3:-}; overlay=${4:-}; moreres=${5:-}
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install android-framework-res" >&2; exit 1; }

# aar-files/test holds the AARs of every scope
for f in "$out"/aar-files/test/*.aar; do
  [ -e "$f" ] || continue
  d="$out/aar/$(basename "$f" .aar)"
  if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"; touch "$d/.done"
  fi
done

res=()
if [ -n "$overlay" ] && [ "$(realpath "$overlay")" != "$(realpath "$base/src/main/res")" ]; then res+=(-S "$overlay"); fi
res+=(-S "$base/src/main/res")
if [ -n "$moreres" ] && [ -d "$moreres" ]; then res+=(-S "$moreres"); fi
pkgs=()
for f in "$out"/aar-files/main/*.aar; do
  [ -e "$f" ] || continue
  d="$out/aar/$(basename "$f" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
if [ -n "$more" ]; then IFS=: read -r -a morearr <<< "$more"; pkgs+=("${morearr[@]}"); fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" "${assets[@]}" \
  -I "$fw" \
  -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" \
  --extra-packages "$extra"
# a generated Manifest class that the sources already hold (com/melvovio/naseba7855/Manifest.java) is left to them
for f in $(cd "$out/generated-sources/r" && find . -name Manifest.java); do
  if [ -f "$base/src/main/java/$f" ]; then rm -f "$out/generated-sources/r/$f"; fi
done
echo "android-prep: $(( ${#res[@]} / 2 )) res dirs; R for the app + ${#pkgs[@]} library packages"
