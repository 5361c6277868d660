#!/usr/bin/env bash
# Build step (generate-sources): links the app's res with every AAR's res through Debian's aapt (R
# for the app and each library package, and target/futurehistory.ap_ for Robolectric), and unpacks
# the AARs' classes onto the class paths.
# $1: the build directory.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# Library res, rewritten for aapt 1: <id name=".."/> as items, no format on android: attrs in
# declare-styleable, @+id in library layouts.
rm -rf $T/aar-res && mkdir -p $T/aar-res $T/generated-sources/r $T/classes $T/test-classes
for file in $T/aar-files/*.aar; do
  dir=$T/aar/$(basename "$file" .aar)
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$file" -d "$dir"; }
done
RES_ARGS=()
PACKAGES=()
for aar in $T/aar/*/; do
  name=$(basename "$aar")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" "$T/aar-res/$name"
    find "$T/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
    find "$T/aar-res/$name" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    RES_ARGS+=(-S "$T/aar-res/$name")
    PACKAGES+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
  target_dir=$T/classes
  [[ "$name" == monitor-* ]] && target_dir=$T/test-classes
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target_dir"
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target_dir"; done
done

mkdir -p src/main/assets
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -A src/main/assets -I $FRAMEWORK -J $T/generated-sources/r -F $T/futurehistory.ap_ \
  --extra-packages "$EXTRA"
