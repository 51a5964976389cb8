#!/bin/sh
# Runs in generate-sources: unpacks the AARs that Maven copied to target/aar-files, puts their classes on the
# class path (target/classes), runs Debian's aapt once over the app's resources, assets and theirs (R classes and the
# binary resource table), and tells Robolectric where those are.
set -e
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/classes/com/android/tools"
res=""
pkgs=""
for f in "$t"/aar-files/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  mkdir -p "$d"
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -qo "$d/classes.jar" -d "$t/classes"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $res --auto-add-overlay \
  --extra-packages "${pkgs#:}:com.baidu.idl.face.platform.ui" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=net.galnorex.gwl.app
PROPS
