#!/usr/bin/env bash
# The Android build step that Maven lacks. maven-dependency-plugin copies the AARs to
# target/aars/<scope>; this unpacks them, puts each AAR's classes.jar contents on the class
# paths (compile scope into target/classes, test scope into target/test-classes, as an APK and
# a test APK would hold them), and compiles the app's res/ with the AARs' res/ by Debian's aapt:
# R.java for the app and for each library package whose classes read R, and the resource apk
# that Robolectric loads through com/android/tools/test_config.properties.
# Usage: android-res.sh <maven target dir> <framework-res.apk> <the JDK's jar tool>
set -euo pipefail
target=$1
framework_res=$2
jar=$3
main=$(cd "$(dirname "$0")/.." && pwd)/src/main

res_dirs=(-S "$main/res")
for scope in compile test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aars/$scope"/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && "$jar" xf "$aar")
        if [ -f "$dir/classes.jar" ]; then (cd "$classes" && "$jar" xf "$dir/classes.jar"); fi
        if [ "$scope" = compile ] && [ -d "$dir/res" ]; then res_dirs+=(-S "$dir/res"); fi
    done
done

gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$target/android"
aapt package -f -m --auto-add-overlay \
    -M "$main/AndroidManifest.xml" "${res_dirs[@]}" -I "$framework_res" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -J "$gen" -F "$target/android/resources.ap_"
# src/main/java holds the app's own hand-written Manifest.java: compile no generated copy
find "$gen" -name Manifest.java -delete

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=com.solrevio.cool.cool
PROPS
