#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies listed in
# $BUILD/aars.txt, puts their classes on the class path (the compile output folder) and runs
# Debian's aapt over the app's res/ and every AAR's res/, writing each R class and the
# resource APK plus the test_config.properties through which Robolectric finds them.
set -euo pipefail
BASE="$1"; BUILD="$2"
AAR="$BUILD/aar"; GEN="$BUILD/generated-sources/r"; CLASSES="$BUILD/classes"
CONFIG="$BUILD/test-classes/com/android/tools"
mkdir -p "$AAR" "$GEN" "$CLASSES" "$CONFIG"
res=(); packages=()
for file in $(tr ':' '\n' < "$BUILD/aars.txt"); do
    group=$(basename "$(dirname "$(dirname "$(dirname "$file")")")")
    dir="$AAR/$group-$(basename "$file" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$file" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$CLASSES"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m -J "$GEN" -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
    --extra-packages "$extra" -F "$BUILD/resources.ap_" > "$BUILD/aapt.log" 2>&1 \
    || { grep -v "iCCP" "$BUILD/aapt.log" >&2; exit 1; }
cat > "$CONFIG/test_config.properties" <<PROPS
android_resource_apk=$BUILD/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.quavilia.manga_reader
PROPS
