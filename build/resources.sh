#!/usr/bin/env bash
# Generates every R class and target/resources.ap_ with Debian's aapt (v1), and puts the AARs'
# classes into target/classes. Called by Maven in generate-sources (see ../ANDROID-BUILD notes in README).
set -euo pipefail
T=${1:-target}
rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar"
for f in "$T"/aar-files/*.aar; do unzip -qo "$f" -d "$T/aar/$(basename "$f" .aar)"; done
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/classes"
args=() packages=()
for dir in "$T"/aar/*/; do
  name=$(basename "$dir")
  if [ -f "$dir/classes.jar" ] && [[ "$name" != monitor && "$name" != espresso-idling-resource ]]; then
    unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ "$name" != monitor && "$name" != espresso-idling-resource ]]; then
    cp -r "$dir/res" "$T/aar-res/$name"
    find "$T/aar-res/$name" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' {} +
    find "$T/aar-res/$name" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    args+=(-S "$T/aar-res/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
