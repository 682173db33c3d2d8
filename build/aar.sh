#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (Maven puts no AAR on a class
# path), puts their classes into target/classes or target/test-classes, and compiles the app's
# resources with theirs through Debian's aapt into the R classes and target/resources.ap_, the
# resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar/x $t/assets
mkdir -p $t/aar/x $t/assets $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
pkgs=()
for scope in main test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for aar in $t/aar/$scope/*.aar; do
        [ -f "$aar" ] || continue
        d=$t/aar/x/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*'
        done
        [ $scope = main ] || continue
        [ -d "$d/res" ] && res+=(-S "$d/res")
        [ -d "$d/assets" ] && cp -r "$d/assets/." $t/assets/
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A $t/assets \
    -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > $t/test-classes/com/android/tools/test_config.properties
