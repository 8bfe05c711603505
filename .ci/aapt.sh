#!/bin/bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path,
# compiles res/ with aapt into R classes and the resource package Robolectric loads.

cd "$(dirname "$0")/.."
T=${1:-target}; T=${T#$PWD/}; A=$T/aars; R=$T/generated-sources/r
mkdir -p $T/classes $R
for f in $A/*.aar; do
  d=${f%.aar}; [ -d "$d" ] || { unzip -qo "$f" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*' -d "$d" 2>/dev/null || true
    # Debian's aapt reads ids only in their older form, and its framework-res lacks API 31's lStar
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#g; /<attr name="android:(lStar)"/d' {} +; }
  [ -f "$d/classes.jar" ] && [ ! -f "$d/.unzipped" ] && unzip -qo "$d/classes.jar" -d $T/classes 2>/dev/null; touch "$d/.unzipped"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes 2>/dev/null || true; done
done
RES=(); PKGS=()
for d in $A/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $R --extra-packages "$EXTRA" -F $T/resources.ap_ || exit 1
rm -f $R/fun/bririvik/meet/R.java   # the given R.java stays; res/values/public.xml keeps its ids
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=fun.bririvik.meet
P
