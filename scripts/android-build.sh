#!/usr/bin/env bash
# Prepares what Maven cannot do alone, before the sources compile:
# Capacitor's Android core from the npm registry, the classes and res of the AARs that Maven fetched,
# and the resource apk (with Capacitor's assets) that Robolectric loads, compiled by Debian's aapt.
# Usage: scripts/android-build.sh <project dir> <build dir>
set -euo pipefail
project=$1
target=$2
cap=$target/capacitor/package/capacitor/src/main

if [ ! -d "$cap" ]; then
  mkdir -p "$target/capacitor"
  (cd "$target/capacitor" && npm pack --silent "@capacitor/android@6.2.1" >/dev/null && tar xzf capacitor-android-6.2.1.tgz)
fi

# Each AAR: its classes (and libs) onto the class path, its res into the apk, its package for R.
resdirs=()
packages=()
explode() { # <aar> <classes dir>
  local aar=$1 into=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$target/aar/unpacked/$name
  rm -rf "$dir"; mkdir -p "$dir" "$into"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$into" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 10 knows the framework attributes of API 29 only, and not the short id form.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    resdirs+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
}
main=" "
for aar in "$target"/aar/main/*.aar; do explode "$aar" "$target/classes"; main+="$(basename "$aar") "; done
for aar in "$target"/aar/test/*.aar; do
  [[ "$main" == *" $(basename "$aar") "* ]] || explode "$aar" "$target/test-classes"
done

gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "com.getcapacitor.android:${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$project/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$project/src/main/res" -S "$cap/res" "${resdirs[@]}" \
  -A "$cap/assets" \
  --custom-package com.torlarel.app --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"
# The committed R.java stays the app's R.
rm -f "$gen/com/torlarel/app/R.java"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.torlarel.app
PROPS
