#!/usr/bin/env bash
# Android resource step for the Maven build (run by exec-maven-plugin in generate-sources).
# Inputs (env): AAPT FRAMEWORK_RES APP_PACKAGE BASEDIR TARGET; $TARGET/android/aars.txt is the
# ':'-separated list of .aar files written by dependency:build-classpath (declaration order).
# Outputs: $TARGET/aar/<name>/ (unpacked AARs), library classes in $TARGET/classes,
#   R.java for the app + every library package with resources in $TARGET/generated-sources/r,
#   $TARGET/android/resources.ap_ (binary resources + assets, read by Robolectric),
#   $TARGET/test-classes/com/android/tools/test_config.properties.
set -euo pipefail
: "${AAPT:=/usr/bin/aapt}" "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
if [[ ! -x "$AAPT" || ! -f "$FRAMEWORK_RES" ]]; then
  echo "android-res.sh: needs $AAPT and $FRAMEWORK_RES: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
AARDIR="$TARGET/aar" GEN="$TARGET/generated-sources/r" OUT="$TARGET/android"
rm -rf "$AARDIR" "$GEN"; mkdir -p "$AARDIR" "$GEN" "$OUT" "$TARGET/classes"

res_args=(-S "$BASEDIR/src/main/res")   # app first: first -S wins on duplicates
packages=()
IFS=: read -r -a aars < "$OUT/aars.txt" || true   # file has no trailing newline
for aar in "${aars[@]}"; do
  [[ -n "$aar" ]] || continue
  name=$(basename "$aar" .aar)
  dir="$AARDIR/$name"
  unzip -q -o "$aar" -d "$dir"
  # library bytecode goes straight into target/classes: on javac's and surefire's classpath
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do [[ -f "$j" ]] && unzip -q -o "$j" -d "$TARGET/classes"; done
  # android:lStar (API 31) is unknown to the API 29 framework-res that aapt v1 links against: drop its declaration
  # (androidx.core's ColorStateListItem); its R field is aliased to the library's own lStar attr below
  [[ -f "$dir/res/values/values.xml" ]] && sed -i '/<attr name="android:lStar"\/>/d' "$dir/res/values/values.xml"
  if [[ -d "$dir/res" ]] && [[ -n "$(ls -A "$dir/res")" ]]; then res_args+=(-S "$dir/res"); fi
  # a library needs its own R class when it has resources (R.txt non-empty)
  if [[ -s "$dir/R.txt" ]]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # skip the app package and packages whose R is checked in (e.g. io/fotoapparat/facedetector/R.java)
    [[ -n "$pkg" && "$pkg" != "$APP_PACKAGE" && ! -f "$BASEDIR/src/main/java/${pkg//.//}/R.java" ]] && packages+=("$pkg")
  fi
done
# test-only AARs (e.g. androidx.test:monitor from Robolectric): classes only, into test-classes
IFS=: read -r -a test_aars < "$OUT/aars-test.txt" || true
mkdir -p "$TARGET/test-classes"
for aar in "${test_aars[@]}"; do
  [[ -n "$aar" && ":$(cat "$OUT/aars.txt"):" != *":$aar:"* ]] || continue
  unzip -p "$aar" classes.jar > "$OUT/tmp.jar" && unzip -q -o "$OUT/tmp.jar" -d "$TARGET/test-classes"
done
rm -f "$OUT/tmp.jar" "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

asset_args=()
[[ -d "$BASEDIR/src/main/assets" ]] && asset_args=(-A "$BASEDIR/src/main/assets")

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" "${asset_args[@]}" \
  -J "$GEN" --custom-package "$APP_PACKAGE" --extra-packages "$extra" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"

for r in $(grep -rl "int ColorStateListItem_lStar" "$GEN" || true); do
  grep -q "ColorStateListItem_android_lStar" "$r" ||
    sed -i 's/^\( *public static final int \)ColorStateListItem_lStar\( = [0-9]*;\)/&\n\1ColorStateListItem_android_lStar\2/' "$r"
done

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "android-res.sh: ${#aars[@]} AARs, R for $APP_PACKAGE + ${#packages[@]} library packages"
