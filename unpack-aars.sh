#!/usr/bin/env bash
# Puts each AAR's classes into target/classes and links the app's resources with every AAR's:
# aapt writes R.java (app and library packages) and the resource apk that Robolectric loads.
# Usage: unpack-aars.sh AAR_FOLDER TARGET_FOLDER
set -e
aars=$1 target=$2
mkdir -p "$target/classes" "$target/generated-sources/r"
res="-S src/main/res"
for aar in $(find "$aars" -name '*.aar' | sort); do
  dir="${aar%.aar}"
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes"; fi
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/juicebar.ap_" \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.transition:android.support.v7.recyclerview:android.support.v7.cardview:android.support.mediacompat:android.support.coordinatorlayout
