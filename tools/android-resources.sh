#!/usr/bin/env bash
# Build step (maven-antrun-plugin, generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths, and makes R.java and resources.ap_ with Debian's aapt.
# Usage: android-resources.sh <project dir> <build dir>
set -euo pipefail
base="$1"
target="$2"
work="$target/aar-unpacked"
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
resargs=()
pkgs=()
for scope in main test; do
  if [ "$scope" = main ]; then dest="$target/classes"; else dest="$target/test-classes"; fi
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$work/$scope/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/MANIFEST.MF'; fi
    for jar in "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF'; fi
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
      # aapt v1 reads API 29 resources: <id name=".."/> becomes an item and android:lStar is dropped.
      cp -r "$dir/res" "$dir/res-aapt"
      find "$dir/res-aapt" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[^>]*/>##g' \
        -e 's#android:lStar="[^"]*"##g' {} +
      resargs+=(-S "$dir/res-aapt")
      pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
