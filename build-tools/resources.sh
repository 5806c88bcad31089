#!/bin/bash
# Android resources without Gradle: unpacks the AARs that maven-dependency-plugin copied,
# runs aapt (R.java and the resource apk) and writes Robolectric's test_config.properties.
# Usage: resources.sh <project dir> <build dir>
set -euo pipefail

base=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

work=$out/android-res
rm -rf "$work" "$out/generated-sources/r"
mkdir -p "$work/aar" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

# Unpacks each AAR and extracts its classes (and libs/*.jar) into the given class folder.
unpack() {
    local aar=$1 dir=$2 classes=$3
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    return 0
}

res_args=()
packages=()
for aar in "$out"/aar-main/*.aar; do
    [ -f "$aar" ] || continue
    dir=$work/aar/$(basename "$aar" .aar)
    unpack "$aar" "$dir" "$out/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not know aapt2's <id name="x"/> in values files.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id ([^>]*)/>#<item type="id" \1/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$out"/aar-test/*.aar; do
    [ -f "$aar" ] || continue
    unpack "$aar" "$work/aar/test-$(basename "$aar" .aar)" "$out/test-classes"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -J "$out/generated-sources/r" ${extra:+--extra-packages "$extra"} \
    -F "$out/resources.apk"

mkdir -p "$out/test-classes/com/android/tools"
{
    echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
    echo "android_resource_apk=$out/resources.apk"
    echo "android_custom_package=com.garrolin.aivoice"
    [ -d "$base/src/main/assets" ] && echo "android_merged_assets=$base/src/main/assets"
    true
} > "$out/test-classes/com/android/tools/test_config.properties"
