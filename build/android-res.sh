#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) with the build directory and Debian's framework-res.apk.
# Unpacks the AARs that copy-dependencies put in target/aar, adds their classes to target/classes,
# and makes R (for the app and every library that reads its own R) and the resource APK with aapt,
# from src/main/res merged with the AARs' res. Debian's aapt does not know two newer forms in AAR
# res, the short <id name="..."/> and android:lStar, so they are rewritten first. Last it writes the
# resource config that Robolectric loads from the test class path.
set -e
target=$1
framework=$2
cd "$(dirname "$0")/.."
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir" -x 'jni/*' 'prefab/*' 'assets/*' 2>/dev/null
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
grep -rlE '<id |android:lStar' "$target"/aar/*/res | xargs -r sed -i -E \
    -e 's/<id ([^>]*)\/>/<item type="id" \1\/>/g' -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g'
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -s -d :)"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cyronix
CONFIG
