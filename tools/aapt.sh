#!/bin/bash
# Compile res/ (app + every AAR's res/ unpacked by tools/aar-prep.py) with Debian's aapt (v1).
# Out: target/generated-sources/r/**/R.java (app package + each library package; only rewritten when changed)
#      target/aapt/resources.ap_ (binary resource table Robolectric loads) + test_config.properties
set -euo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd)
OUT=$BASE/target/aapt
GEN=$BASE/target/generated-sources/r
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
[ -f "$BASE/.aar/res-dirs.txt" ] || { echo "run first: python3 tools/aar-prep.py" >&2; exit 1; }
rm -rf "$OUT"; mkdir -p "$OUT/r" "$GEN" "$BASE/target/tmp"   # target/tmp: the test JVM's java.io.tmpdir
S=(); P=()
while IFS=$'\t' read -r pkg dir coord; do S+=(-S "$dir"); P+=("$pkg"); done < "$BASE/.aar/res-dirs.txt"
EXTRA=$(printf '%s\n' "${P[@]}" | sort -u | paste -sd: -)
# the manifest Robolectric reads (from resources.ap_, in binary resources mode): the app's + the <activity>
# entries of test-only AARs (ui-test-manifest declares androidx.activity.ComponentActivity for createComposeRule())
python3 "$BASE/tools/aar-prep.py" test-manifest "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml" \
  ${TEST_MANIFEST_AARS:-androidx.compose.ui:ui-test-manifest}
# -S order = priority: the app's res first, then the libraries (overlays)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${S[@]}" \
  -I "$FRAMEWORK" \
  -J "$OUT/r" --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"
python3 "$BASE/tools/aar-prep.py" patch-r "$OUT/r"
# the app's R is the given src/main/java/com/gardetix/rpm/R.java (public.xml pins its ids): only the libraries' R here
rm -f "$OUT/r/com/gardetix/rpm/R.java" "$GEN/com/gardetix/rpm/R.java"
# copy R.java files only when their content changed, so javac/kotlinc see no change otherwise
(cd "$OUT/r" && find . -name R.java) | while read -r f; do
  if ! cmp -s "$OUT/r/$f" "$GEN/$f"; then mkdir -p "$(dirname "$GEN/$f")"; cp "$OUT/r/$f" "$GEN/$f"; fi
done
# Robolectric (binary resources mode) reads this from the test class path
mkdir -p "$OUT/test-config/com/android/tools" "$OUT/assets"
cat > "$OUT/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$OUT/assets
android_custom_package=com.gardetix.rpm
PROPS
