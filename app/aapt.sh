#!/usr/bin/env bash
# Runs Debian's aapt over the app's resources and those of every AAR (unzipped by android-libs):
# R.java for the app and each library package into $2/generated-sources/r, the binary resources
# into $2/resources.ap_, and the Robolectric test config that points at them.
set -euo pipefail
root=$1
target=$2
libs=(); packages=()
for dir in "$root"/android-libs/target/aar/*/; do
  [ -d "$dir/res" ] && libs+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --min-sdk-version 21 \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${libs[@]}" -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.velbefen.vpn
PROPS
