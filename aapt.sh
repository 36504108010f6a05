#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes in target/classes (the app's) or target/test-classes
# (the tests'), makes R and the resource apk with Debian's aapt, and writes Robolectric's
# test_config.properties.
# Usage: bash aapt.sh FRAMEWORK_RES_APK
set -euo pipefail
framework=$1
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=(-S "$PWD/src/main/res")
packages=()
cd "$target/aar/all"
for aar in $(find . -name '*.aar' | sort); do
    dest=$target/aar/unpacked/${aar%.aar}
    rm -rf "$dest" && mkdir -p "$dest"
    (cd "$dest" && jar xf "$target/aar/all/$aar")
    if [ -f "$target/aar/main/$aar" ]; then out=$target/classes; else out=$target/test-classes; fi
    for jar in "$dest"/classes.jar "$dest"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out" && jar xf "$jar" && rm -rf META-INF)
    done
    if [ "$out" = "$target/classes" ] && [ -d "$dest/res" ]; then
        res+=(-S "$dest/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dest/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
cd - > /dev/null

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$PWD/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ru.norvirio.answeringmachine
EOF
