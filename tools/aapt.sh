#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/aar/classes (those of the
# androidx.test AARs, which only the tests use, to target/aar/test-classes). Then compiles src/main/res with
# the AARs' resources into the resource APK that Robolectric reads (target/resources.ap_) and into R for the app's packages and each AAR package
# (the app's own R in com.welvelia.android.mobiletv, the code's package, not in the application id the manifest gives).
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aar
rm -rf "$aars/classes" "$aars/test-classes"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$aars/$name"; mkdir -p "$aars/$name"
  unzip -q -o "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$aars/$name" 2>/dev/null || true
  case "$name" in androidx.test.*) dest="$aars/test-classes" ;; *) dest="$aars/classes" ;; esac
  mkdir -p "$dest"
  [ -f "$aars/$name/classes.jar" ] && unzip -qq -o "$aars/$name/classes.jar" -x 'META-INF/*' -d "$dest" 2>/dev/null || true
done
out=target/generated-sources/r
rm -rf "$out"; mkdir -p "$out"
app_packages=com.welvelia.android.tv.root:com.welvelia.android.theme:com.welvelia.android.services.lib:com.welvelia.android.accounts:com.welvelia.android.alerting:com.welvelia.android.auth:com.welvelia.android.cast:com.welvelia.android.tv:com.welvelia.android.tv.pvr:com.welvelia.android.tv.vodnc
res_args=(-S src/main/res)
packages=$app_packages
for dir in "$aars"/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out" -F target/resources.ap_ --custom-package com.welvelia.android.mobiletv --extra-packages "$packages"
