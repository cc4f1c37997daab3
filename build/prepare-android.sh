#!/usr/bin/env bash
# Unpacks the AARs that build/pom fetched into target/aars (Maven puts no .aar on a class path): their classes go to
# target/classes (test-only ones to target/test-classes), their resources and the app's are compiled and linked by
# Debian's aapt2 into R sources and a resources apk for Robolectric; OpenCV's desktop native library for this machine's
# architecture is unpacked as target/natives/libopencv_java4.so.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
A=$T/aars
mkdir -p $T/classes $T/test-classes $T/aar $T/flat $T/natives $T/generated-sources/r

# classes
for f in $A/*.aar; do
  n=$(basename "$f" .aar)
  d=$T/aar/$n
  if [ ! -d "$d" ]; then mkdir -p "$d" && unzip -q -o "$f" -d "$d"; fi
  out=$T/classes; [[ "$n" == test-* ]] && out=$T/test-classes
  if [ ! -f "$out/.aar-$n" ]; then
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    touch "$out/.aar-$n"
  fi
done

# OpenCV natives for this machine
case "$(uname -m)" in
  x86_64|amd64) arch=x86_64 ;;
  aarch64|arm64) arch=ARMv8 ;;
  *) echo "no OpenCV native library for $(uname -m)" >&2; exit 1 ;;
esac
if [ ! -f $T/natives/libopencv_java4.so ]; then
  unzip -q -o -j $A/openpnp-opencv.jar "nu/pattern/opencv/linux/$arch/libopencv_java490.so" -d $T/natives
  mv $T/natives/libopencv_java490.so $T/natives/libopencv_java4.so
fi

# framework resources (API 34) for aapt2's -I
fw=$T/framework-14.apk
if [ ! -f $fw ]; then
  rm -rf $T/fw && mkdir -p $T/fw
  unzip -q -o $A/framework-14.jar resources.arsc AndroidManifest.xml -d $T/fw
  (cd $T/fw && zip -q -0 ../framework-14.apk resources.arsc AndroidManifest.xml)
fi

# resources: libraries once, the app's every build
pkgs=()
libs=()
for d in $T/aar/*/; do
  n=$(basename "$d")
  [[ "$n" == test-* ]] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f $T/flat/$n.zip ] || aapt2 compile --dir "$d/res" -o $T/flat/$n.zip
    libs+=($T/flat/$n.zip)
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
rm -f $T/flat/app.zip
aapt2 compile --dir ${RES:-src/main/res} -o $T/flat/app.zip
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt2 link -I $fw --manifest ${MANIFEST:-src/main/AndroidManifest.xml} -o $T/resources.apk \
  --java $T/generated-sources/r -A src/main/assets --auto-add-overlay --extra-packages "$extra" \
  "${libs[@]}" -R $T/flat/app.zip 2>&1 | grep -v 'warn: ' >&2 || true
[ -f $T/resources.apk ] || { echo "aapt2 link failed" >&2; exit 1; }

# where Robolectric finds the linked resources
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ir.dorbenor.tikcheck
PROPS
