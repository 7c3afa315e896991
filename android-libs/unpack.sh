#!/usr/bin/env bash
# Unzips every AAR copied to $1/aars: its classes (and libs/*.jar) into $1/classes, its resources
# and manifest into $1/aar/<name> for aapt. The test-only AARs in $1/test-aars (Robolectric's) go
# to $1/classes too, without their Kotlin module files, which kotlinc 1.7 cannot read.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/aar"
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  skip=(META-INF/MANIFEST.MF)
  [[ $aar == */test-aars/* ]] && skip+=('META-INF/*.kotlin_module') && rm -rf "$dir/res"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes" -x "${skip[@]}" 2>/dev/null || true
  done
done
exit 0
